/*
 * Holds one item with an id, descricao, status and the ints id_checklist and id_ativo, and passes
 * it through Android Parcels. The Parcel constructor and writeToParcel handle the five fields in
 * one shared order, and the two must stay in step.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Item_check implements Parcelable {

    private int id;
    private String descricao;
    private String status;
    private int id_checklist;
    private int id_ativo;

    public Item_check() {}

    /**
     * Sets only descricao. id, id_checklist and id_ativo stay 0 and status stays null.
     */
    public Item_check(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Reads an int, a string, a string, an int and an int, matching writeToParcel. Reordering
     * either side misaligns the values.
     */
    protected Item_check(Parcel in) {
        id = in.readInt();
        descricao = in.readString();
        status = in.readString();
        id_checklist = in.readInt();
        id_ativo = in.readInt();
    }

    /**
     * Static creator Android uses to rebuild Item_check objects from a Parcel. newArray gives an
     * array of nulls.
     */
    public static final Creator<Item_check> CREATOR = new Creator<Item_check>() {
        @Override
        public Item_check createFromParcel(Parcel in) {
            return new Item_check(in);
        }

        @Override
        public Item_check[] newArray(int size) {
            return new Item_check[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getId_checklist() {
        return id_checklist;
    }

    public void setId_checklist(int id_checklist) {
        this.id_checklist = id_checklist;
    }

    public int getId_ativo() {
        return id_ativo;
    }

    public void setId_ativo(int id_ativo) {
        this.id_ativo = id_ativo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(descricao);
        parcel.writeString(status);
        parcel.writeInt(id_checklist);
        parcel.writeInt(id_ativo);
    }

}
