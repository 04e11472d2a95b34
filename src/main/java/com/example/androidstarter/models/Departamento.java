/*
 * Holds a department's id, code and description, read through getters and carried between screens
 * as a Parcel, with CREATOR rebuilding it on the receiving side.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Department row as the server sends it. Parcelable, so screens can pass it in an Intent.
 */
public class Departamento implements Parcelable {

    private int id;
    private String codigo;
    private String descricao;

    public Departamento() {}

    /**
     * Reads in the exact order writeToParcel writes, an int then two strings; changing one side
     * alone shifts every later field.
     */
    protected Departamento(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
    }

    public static final Creator<Departamento> CREATOR = new Creator<Departamento>() {
        @Override
        public Departamento createFromParcel(Parcel in) {
            return new Departamento(in);
        }

        @Override
        public Departamento[] newArray(int size) {
            return new Departamento[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
    }
}
