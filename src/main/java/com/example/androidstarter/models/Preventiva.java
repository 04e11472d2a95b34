package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Preventive plan; periodicidade is its period in days.
 */
public class Preventiva implements Parcelable {

    private int id;
    private String codigo;
    private String descricao;
    private int periodicidade;

    public Preventiva() {}

    /**
     * Mirrors writeToParcel: int, string, string, int; swapping the two strings or the two ints on
     * one side only would silently swap their values.
     */
    protected Preventiva(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
        periodicidade = in.readInt();
    }

    public static final Creator<Preventiva> CREATOR = new Creator<Preventiva>() {
        @Override
        public Preventiva createFromParcel(Parcel in) {
            return new Preventiva(in);
        }

        @Override
        public Preventiva[] newArray(int size) {
            return new Preventiva[size];
        }
    };

    /**
     * Holds a preventive plan's id, codigo, descricao and periodicidade, read through getters.
     */
    public int getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public int getPeriodicidade() {
        return periodicidade;
    }

    @Override
    public int describeContents() {
        // No file descriptors in the parcel, hence 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
        parcel.writeInt(periodicidade);
    }
}
