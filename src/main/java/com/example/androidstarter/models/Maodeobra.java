/*
 * Holds a labour record's id, codigo, nome, funcao, area_executante and ativo, read through
 * getters and passed between screens as a Parcel that CREATOR turns back into an object.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Labour (worker) row. ativo is "S" or "N".
 */
public class Maodeobra implements Parcelable {

    private int id;
    private String codigo;
    private String nome;
    private String funcao;
    private String area_executante;
    private String ativo;

    public Maodeobra() {}

    /**
     * Order must match writeToParcel: one int then five strings; a field added to one side and not
     * the other misreads every field after it.
     */
    protected Maodeobra(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        nome = in.readString();
        funcao = in.readString();
        area_executante = in.readString();
        ativo = in.readString();
    }

    /**
     * CREATOR is the static field Android looks up to rebuild single instances and arrays of them
     * from a Parcel.
     */
    public static final Creator<Maodeobra> CREATOR = new Creator<Maodeobra>() {
        @Override
        public Maodeobra createFromParcel(Parcel in) {
            return new Maodeobra(in);
        }

        @Override
        public Maodeobra[] newArray(int size) {
            return new Maodeobra[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }

    public String getFuncao() {
        return funcao;
    }

    public String getArea_executante() {
        return area_executante;
    }

    public String getAtivo() {
        return ativo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(nome);
        parcel.writeString(funcao);
        parcel.writeString(area_executante);
        parcel.writeString(ativo);
    }
}
