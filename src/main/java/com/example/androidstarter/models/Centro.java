/*
 * Holds a record of ten flat fields, ids as ints and codes and descriptions as strings, and passes
 * it through Android Parcels. The Parcel constructor and writeToParcel must keep the same field
 * order and types, because a Parcel is read back purely by position. Getters and setters only read
 * and assign.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Centro implements Parcelable {

    private int id;
    private String codigo;
    private String descricao;
    private int id_cliente;
    private int id_departamento;
    private String dept_codigo;
    private String dept_desc;
    private int id_setor;
    private String set_codigo;
    private String set_desc;

    /**
     * Fields start at 0 for ints and null for strings until setters fill them.
     */
    public Centro() {}

    /**
     * Reads the ten values in the order writeToParcel writes them: an int, two strings, two ints,
     * two strings, an int and two strings. Changing one side without the other misaligns every
     * later field.
     */
    protected Centro(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
        id_cliente = in.readInt();
        id_departamento = in.readInt();
        dept_codigo = in.readString();
        dept_desc = in.readString();
        id_setor = in.readInt();
        set_codigo = in.readString();
        set_desc = in.readString();
    }

    /**
     * Static creator that Android finds by name to rebuild Centro instances from a Parcel.
     * newArray only allocates an array of nulls.
     */
    public static final Creator<Centro> CREATOR = new Creator<Centro>() {
        @Override
        public Centro createFromParcel(Parcel in) {
            return new Centro(in);
        }

        @Override
        public Centro[] newArray(int size) {
            return new Centro[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(int id_cliente) {
        this.id_cliente = id_cliente;
    }

    public int getId_departamento() {
        return id_departamento;
    }

    public void setId_departamento(int id_departamento) {
        this.id_departamento = id_departamento;
    }

    public String getDept_codigo() {
        return dept_codigo;
    }

    public void setDept_codigo(String dept_codigo) {
        this.dept_codigo = dept_codigo;
    }

    public String getDept_desc() {
        return dept_desc;
    }

    public void setDept_desc(String dept_desc) {
        this.dept_desc = dept_desc;
    }

    public int getId_setor() {
        return id_setor;
    }

    public void setId_setor(int id_setor) {
        this.id_setor = id_setor;
    }

    public String getSet_codigo() {
        return set_codigo;
    }

    public void setSet_codigo(String set_codigo) {
        this.set_codigo = set_codigo;
    }

    public String getSet_desc() {
        return set_desc;
    }

    public void setSet_desc(String set_desc) {
        this.set_desc = set_desc;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
        parcel.writeInt(id_cliente);
        parcel.writeInt(id_departamento);
        parcel.writeString(dept_codigo);
        parcel.writeString(dept_desc);
        parcel.writeInt(id_setor);
        parcel.writeString(set_codigo);
        parcel.writeString(set_desc);
    }
}
