/*
 * Holds one flat record of twenty-seven fields, eight int ids followed by nineteen strings, and
 * lets Android move it between components through a Parcel. The Parcel constructor reads, and
 * writeToParcel writes, the fields in one shared order: first all the ints and then all the
 * strings. The two must change together, because a Parcel holds only positional values. Dates such
 * as dt_abertura, dt_conclusao and dt_programada are plain strings stored as given, and getters
 * and setters only read and assign.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Os implements Parcelable {

    private int id;
    /**
     * codigo is an int here, while the related codes in this class, such as ativ_codi, prev_codigo
     * and func_codigo, are strings.
     */
    private int codigo;
    private int id_cliente;
    private int id_solicitante;
    private int id_funcionario;
    private int id_ativo;
    private int id_tipo_os;
    private int id_preventiva;
    private String os_descricao;
    private String soli_nome;
    private String func_nome;
    private String ativ_desc;
    private String prev_desc;
    private String ativ_codi;
    private String tipo;
    private String dt_abertura;
    private String dt_conclusao;
    private String dt_programada;
    private String situacao;
    private String dept_name;
    private String prev_codigo;
    private String func_codigo;
    private String dept_codigo;
    private String set_codigo;
    private String set_desc;
    private String centro_codigo;
    private String centro_desc;

    /**
     * Leaves all eight ints at 0 and all nineteen strings null until setters run.
     */
    public Os() {}

    /**
     * Reads the eight ints first and then the nineteen strings, in exactly the order writeToParcel
     * writes them. Changing one side only shifts every later value. For example, dropping the
     * id_preventiva read would make os_descricao start at the position where that int was written.
     */
    protected Os(Parcel in) {
        id = in.readInt();
        codigo = in.readInt();
        id_cliente = in.readInt();
        id_solicitante = in.readInt();
        id_funcionario = in.readInt();
        id_ativo = in.readInt();
        id_tipo_os = in.readInt();
        id_preventiva = in.readInt();
        // The String block starts here. Values written as null by writeString come back as null
        // from readString.
        os_descricao = in.readString();
        soli_nome = in.readString();
        func_nome = in.readString();
        ativ_desc = in.readString();
        prev_desc = in.readString();
        ativ_codi = in.readString();
        tipo = in.readString();
        dt_abertura = in.readString();
        dt_conclusao = in.readString();
        dt_programada = in.readString();
        situacao = in.readString();
        dept_name = in.readString();
        prev_codigo = in.readString();
        func_codigo = in.readString();
        dept_codigo = in.readString();
        set_codigo = in.readString();
        set_desc = in.readString();
        centro_codigo = in.readString();
        centro_desc = in.readString();
    }

    /**
     * Android finds this static creator by name to rebuild Os objects from a Parcel. newArray
     * returns an array of the requested size filled with nulls.
     */
    public static final Creator<Os> CREATOR = new Creator<Os>() {
        @Override
        public Os createFromParcel(Parcel in) {
            return new Os(in);
        }

        @Override
        public Os[] newArray(int size) {
            return new Os[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(int id_cliente) {
        this.id_cliente = id_cliente;
    }

    public int getId_solicitante() {
        return id_solicitante;
    }

    public void setId_solicitante(int id_solicitante) {
        this.id_solicitante = id_solicitante;
    }

    public int getId_funcionario() {
        return id_funcionario;
    }

    public void setId_funcionario(int id_funcionario) {
        this.id_funcionario = id_funcionario;
    }

    public int getId_ativo() {
        return id_ativo;
    }

    public void setId_ativo(int id_ativo) {
        this.id_ativo = id_ativo;
    }

    public int getId_tipo_os() {
        return id_tipo_os;
    }

    public void setId_tipo_os(int id_tipo_os) {
        this.id_tipo_os = id_tipo_os;
    }

    public String getOs_descricao() {
        return os_descricao;
    }

    public void setOs_descricao(String os_descricao) {
        this.os_descricao = os_descricao;
    }

    public String getSoli_nome() {
        return soli_nome;
    }

    public void setSoli_nome(String soli_nome) {
        this.soli_nome = soli_nome;
    }

    public String getFunc_nome() {
        return func_nome;
    }

    public void setFunc_nome(String func_nome) {
        this.func_nome = func_nome;
    }

    public String getAtiv_desc() {
        return ativ_desc;
    }

    public void setAtiv_desc(String ativ_desc) {
        this.ativ_desc = ativ_desc;
    }

    public String getAtiv_codi() {
        return ativ_codi;
    }

    public void setAtiv_codi(String ativ_codi) {
        this.ativ_codi = ativ_codi;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getDt_abertura() {
        return dt_abertura;
    }

    public void setDt_abertura(String dt_abertura) {
        this.dt_abertura = dt_abertura;
    }

    public String getDt_conclusao() {
        return dt_conclusao;
    }

    public void setDt_conclusao(String dt_conclusao) {
        this.dt_conclusao = dt_conclusao;
    }

    public String getDt_programada() {
        return dt_programada;
    }

    public void setDt_programada(String dt_programada) {
        this.dt_programada = dt_programada;
    }

    public String getSituacao() {
        return situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    /**
     * The accessors for id_preventiva sit after situacao, but its parcel slot is the eighth int,
     * right after id_tipo_os.
     */
    public int getId_preventiva() {
        return id_preventiva;
    }

    public void setId_preventiva(int id_preventiva) {
        this.id_preventiva = id_preventiva;
    }

    public String getPrev_desc() {
        return prev_desc;
    }

    public void setPrev_desc(String prev_desc) {
        this.prev_desc = prev_desc;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getPrev_codigo() {
        return prev_codigo;
    }

    public void setPrev_codigo(String prev_codigo) {
        this.prev_codigo = prev_codigo;
    }

    public String getFunc_codigo() {
        return func_codigo;
    }

    public void setFunc_codigo(String func_codigo) {
        this.func_codigo = func_codigo;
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
     * Returns 0 because no field is a file descriptor or other object that needs special
     * marshalling.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeInt(codigo);
        parcel.writeInt(id_cliente);
        parcel.writeInt(id_solicitante);
        parcel.writeInt(id_funcionario);
        parcel.writeInt(id_ativo);
        parcel.writeInt(id_tipo_os);
        parcel.writeInt(id_preventiva);
        parcel.writeString(os_descricao);
        parcel.writeString(soli_nome);
        parcel.writeString(func_nome);
        parcel.writeString(ativ_desc);
        parcel.writeString(prev_desc);
        parcel.writeString(ativ_codi);
        parcel.writeString(tipo);
        // The three dates go out as raw strings, and no conversion happens on either side of the
        // Parcel.
        parcel.writeString(dt_abertura);
        parcel.writeString(dt_conclusao);
        parcel.writeString(dt_programada);
        parcel.writeString(situacao);
        // dept_name comes before the code fields prev_codigo through centro_desc, and its position
        // must stay aligned with the read that follows situacao in the Parcel constructor.
        parcel.writeString(dept_name);
        parcel.writeString(prev_codigo);
        parcel.writeString(func_codigo);
        parcel.writeString(dept_codigo);
        parcel.writeString(set_codigo);
        parcel.writeString(set_desc);
        parcel.writeString(centro_codigo);
        parcel.writeString(centro_desc);
    }

}
