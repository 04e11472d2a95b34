/*
 * Holds a record with an id, codes and descriptions, a status, the int periodicidade, and
 * dt_abertura and dt_programada kept as plain strings, and passes it through Android Parcels. The
 * date strings are stored exactly as given, with no parsing or format check here. The Parcel
 * constructor and writeToParcel must list the ten fields in the same order and with the same
 * types.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Checklist implements Parcelable {

    private int id;
    private String codigo;
    private String descricao;
    private String dt_abertura;
    private int periodicidade;
    private int id_cliente;
    private String dt_programada;
    private String status;
    private int id_funcionario;
    private String func_nome;

    /**
     * Ints start at 0 and strings at null until set.
     */
    public Checklist() {}

    /**
     * Reads values in the order writeToParcel writes them. id_funcionario is read as an int just
     * before the final func_nome string, and moving either read would shift the other.
     */
    protected Checklist(Parcel in) {
        id = in.readInt();
        codigo = in.readString();
        descricao = in.readString();
        dt_abertura = in.readString();
        periodicidade = in.readInt();
        id_cliente = in.readInt();
        dt_programada = in.readString();
        status = in.readString();
        id_funcionario = in.readInt();
        func_nome = in.readString();
    }

    /**
     * Android uses this static creator to rebuild Checklist objects from a Parcel. newArray
     * returns an array of nulls.
     */
    public static final Creator<Checklist> CREATOR = new Creator<Checklist>() {
        @Override
        public Checklist createFromParcel(Parcel in) {
            return new Checklist(in);
        }

        @Override
        public Checklist[] newArray(int size) {
            return new Checklist[size];
        }
    };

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

    public String getDt_abertura() {
        return dt_abertura;
    }

    public void setDt_abertura(String dt_abertura) {
        this.dt_abertura = dt_abertura;
    }

    public int getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(int periodicidade) {
        this.periodicidade = periodicidade;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(int id_cliente) {
        this.id_cliente = id_cliente;
    }

    public String getDt_programada() {
        return dt_programada;
    }

    public void setDt_programada(String dt_programada) {
        this.dt_programada = dt_programada;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getId_funcionario() {
        return id_funcionario;
    }

    public void setId_funcionario(int id_funcionario) {
        this.id_funcionario = id_funcionario;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFunc_nome() {
        return func_nome;
    }

    public void setFunc_nome(String func_nome) {
        this.func_nome = func_nome;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(codigo);
        parcel.writeString(descricao);
        parcel.writeString(dt_abertura);
        parcel.writeInt(periodicidade);
        parcel.writeInt(id_cliente);
        parcel.writeString(dt_programada);
        parcel.writeString(status);
        parcel.writeInt(id_funcionario);
        parcel.writeString(func_nome);
    }

}
