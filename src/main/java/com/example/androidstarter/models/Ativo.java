/*
 * Holds one record of eighteen flat fields, ids and counts as ints and codes, descriptions and
 * names as strings, and lets Android carry it between components through a Parcel. The Parcel
 * constructor and writeToParcel work as a pair. They must list the fields in the same order and
 * with the same read and write types, because a Parcel stores values only by position, with no
 * field names. Getters and setters only read and assign, with no checks and no derived values.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Ativo implements Parcelable {

    private int id;
    private int id_cliente;
    private int id_horimetro;
    private int id_departamento;
    private String codigo;
    private String descricao;
    private String tipo;
    private String ativo;
    private String hori_dsc;
    private String dept_name;
    private int itens_concluidos;
    private int id_setor;
    private int id_centro;
    private String dept_codigo;
    private String set_codigo;
    private String set_desc;
    private String centro_codigo;
    private String centro_desc;

    /**
     * Leaves every int field at 0 and every String field null until a setter fills it.
     */
    public Ativo() {}

    /**
     * Rebuilds an instance by reading values in exactly the order writeToParcel wrote them.
     * Reading a String where an int was written, or skipping one field, shifts every later value.
     * Strings written as null come back as null, since readString mirrors writeString.
     */
    protected Ativo(Parcel in) {
        id = in.readInt();
        id_cliente = in.readInt();
        id_horimetro = in.readInt();
        id_departamento = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
        tipo = in.readString();
        ativo = in.readString();
        hori_dsc = in.readString();
        dept_name = in.readString();
        // The int group resumes here after six strings, so a field added in the middle must take
        // the same position in writeToParcel.
        itens_concluidos = in.readInt();
        id_setor = in.readInt();
        id_centro = in.readInt();
        dept_codigo = in.readString();
        set_codigo = in.readString();
        set_desc = in.readString();
        centro_codigo = in.readString();
        centro_desc = in.readString();
    }

    /**
     * Android looks up this static field by name when it rebuilds Ativo objects from a Parcel.
     * newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<Ativo> CREATOR = new Creator<Ativo>() {
        @Override
        public Ativo createFromParcel(Parcel in) {
            return new Ativo(in);
        }

        @Override
        public Ativo[] newArray(int size) {
            return new Ativo[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(int id_cliente) {
        this.id_cliente = id_cliente;
    }

    public int getId_horimetro() {
        return id_horimetro;
    }

    public void setId_horimetro(int id_horimetro) {
        this.id_horimetro = id_horimetro;
    }

    public int getId_departamento() {
        return id_departamento;
    }

    public void setId_departamento(int id_departamento) {
        this.id_departamento = id_departamento;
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

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getAtivo() {
        return ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public String getHori_dsc() {
        return hori_dsc;
    }

    public void setHori_dsc(String hori_dsc) {
        this.hori_dsc = hori_dsc;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public int getItens_concluidos() {
        return itens_concluidos;
    }

    public void setItens_concluidos(int itens_concluidos) {
        this.itens_concluidos = itens_concluidos;
    }

    public int getId_setor() {
        return id_setor;
    }

    public void setId_setor(int id_setor) {
        this.id_setor = id_setor;
    }

    public int getId_centro() {
        return id_centro;
    }

    public void setId_centro(int id_centro) {
        this.id_centro = id_centro;
    }

    public String getDept_codigo() {
        return dept_codigo;
    }

    public void setDept_codigo(String dept_codigo) {
        this.dept_codigo = dept_codigo;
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

    public String getCentro_codigo() {
        return centro_codigo;
    }

    public void setCentro_codigo(String centro_codigo) {
        this.centro_codigo = centro_codigo;
    }

    public String getCentro_desc() {
        return centro_desc;
    }

    public void setCentro_desc(String centro_desc) {
        this.centro_desc = centro_desc;
    }

    /**
     * Returns 0 because no field is a file descriptor or other special object that the Parcel must
     * flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(id_cliente);
        parcel.writeInt(id_horimetro);
        parcel.writeInt(id_departamento);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
        parcel.writeString(tipo);
        parcel.writeString(ativo);
        parcel.writeString(hori_dsc);
        parcel.writeString(dept_name);
        parcel.writeInt(itens_concluidos);
        parcel.writeInt(id_setor);
        parcel.writeInt(id_centro);
        parcel.writeString(dept_codigo);
        parcel.writeString(set_codigo);
        parcel.writeString(set_desc);
        parcel.writeString(centro_codigo);
        parcel.writeString(centro_desc);
    }
}
