/*
 * Holds a sector's own id, codigo and descricao next to its department's id and two labels, so a
 * rebuilt Setor carries the department data without a separate Departamento. It travels between
 * screens as a Parcel rebuilt by CREATOR.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sector row with the dept_ labels of its department. Parcelable, like the other registers.
 */
public class Setor implements Parcelable {

    private int id;
    private String codigo;
    private String descricao;
    /**
     * Plain int, so an absent department id reads 0.
     */
    private int id_departamento;
    private String dept_codigo;
    private String dept_desc;

    public Setor() {}

    /**
     * Same order as writeToParcel: int, two strings, int, two strings; a field moved on only one
     * side makes every later read take another field's data.
     */
    protected Setor(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
        id_departamento = in.readInt();
        dept_codigo = in.readString();
        dept_desc = in.readString();
    }

    public static final Creator<Setor> CREATOR = new Creator<Setor>() {
        @Override
        public Setor createFromParcel(Parcel in) {
            return new Setor(in);
        }

        @Override
        public Setor[] newArray(int size) {
            return new Setor[size];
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

    public int getId_departamento() {
        return id_departamento;
    }

    public String getDept_codigo() {
        return dept_codigo;
    }

    public String getDept_desc() {
        return dept_desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * i holds the write flags and is not used here.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
        parcel.writeInt(id_departamento);
        parcel.writeString(dept_codigo);
        parcel.writeString(dept_desc);
    }
}
