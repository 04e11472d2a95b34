/*
 * Holds one record of plain int and String values and lets Android pass it between components as a
 * Parcelable. writeToParcel puts every field into a Parcel in a fixed sequence, and the protected
 * Parcel constructor, reached through CREATOR, reads them back in that same sequence, so the two
 * methods must stay in step. The no-argument constructor leaves ints at 0 and Strings at null, and
 * the setters fill values one at a time.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Ss implements Parcelable {
    /**
     * These eight ints are parceled first, in declaration order, before any String.
     */
    private int             id;
    private int             codigo;
    private int             id_cliente;
    private int             id_solicitante;
    private int             id_funcionario;
    private int             id_ativo;
    private int             id_tipo_os;
    private int             id_preventiva;

    /**
     * These Strings follow the ints in the parcel. Parcel.writeString and readString both accept
     * null, so any of them can be left unset and still survive a round trip as null.
     */
    private String ss_descricao;
    private String dt_aprova_reprova;
    private String soli_nome;
    private String func_nome;
    private String ativ_desc;
    private String prev_desc;
    private String ativ_codi;
    private String tipo;
    private String situacao;

    /**
     * periodicidade is the only int in this later block. It is parceled between situacao and
     * dept_name, so moving it in one parcel method but not the other shifts every value read after
     * it.
     */
    private int     periodicidade;
    private String  dept_name;
    private String  dt_programada;
    private String  func_codigo;
    private String  dept_codigo;
    private String  set_codigo;
    private String  set_desc;
    private String  centro_codigo;
    private String  centro_desc;

    /**
     * Leaves every int at 0 and every String null. Callers then fill the fields through the
     * setters.
     */
    public Ss() {

    }

    /**
     * Rebuilds an instance by reading each value in exactly the order writeToParcel wrote it. A
     * Parcel carries no field names, so one read out of step gives wrong values for that field and
     * every one after it.
     */
    protected Ss(Parcel in) {
        id = in.readInt();
        codigo = in.readInt();
        id_cliente = in.readInt();
        id_solicitante = in.readInt();
        id_funcionario = in.readInt();
        id_ativo = in.readInt();
        id_tipo_os = in.readInt();
        id_preventiva = in.readInt();
        ss_descricao = in.readString();
        dt_aprova_reprova = in.readString();
        soli_nome = in.readString();
        func_nome = in.readString();
        ativ_desc = in.readString();
        prev_desc = in.readString();
        ativ_codi = in.readString();
        tipo = in.readString();
        situacao = in.readString();
        // This int read sits between two runs of Strings, matching its position in writeToParcel.
        // That keeps dept_name and the Strings after it aligned.
        periodicidade = in.readInt();
        dept_name = in.readString();
        dt_programada = in.readString();
        func_codigo = in.readString();
        dept_codigo = in.readString();
        set_codigo = in.readString();
        set_desc = in.readString();
        centro_codigo = in.readString();
        centro_desc = in.readString();
    }

    /**
     * Android uses CREATOR to unparcel single instances and arrays, for example when an Ss is read
     * back from Intent extras or a Bundle.
     */
    public static final Creator<Ss> CREATOR = new Creator<Ss>() {
        @Override
        public Ss createFromParcel(Parcel in) {
            return new Ss(in);
        }

        @Override
        public Ss[] newArray(int size) {
            return new Ss[size];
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

    public String getSs_descricao() {
        return ss_descricao;
    }

    public void setSs_descricao(String ss_descricao) {
        this.ss_descricao = ss_descricao;
    }

    public String getDt_aprova_reprova() {
        return dt_aprova_reprova;
    }

    public void setDt_aprova_reprova(String dt_aprova_reprova) {
        this.dt_aprova_reprova = dt_aprova_reprova;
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

    public String getSituacao() {
        return situacao;
    }

    public void setSituacao(String situacao) {
        this.situacao = situacao;
    }

    /**
     * id_preventiva is parceled as the eighth int, right after id_tipo_os, even though its
     * accessors appear here.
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

    public int getPeriodicidade() {
        return periodicidade;
    }

    public void setPeriodicidade(int periodicidade) {
        this.periodicidade = periodicidade;
    }

    public String getDept_name() {
        return dept_name;
    }

    public void setDept_name(String dept_name) {
        this.dept_name = dept_name;
    }

    public String getDt_programada() {
        return dt_programada;
    }

    public void setDt_programada(String dt_programada) {
        this.dt_programada = dt_programada;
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
     * Returning 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(codigo);
        dest.writeInt(id_cliente);
        dest.writeInt(id_solicitante);
        dest.writeInt(id_funcionario);
        dest.writeInt(id_ativo);
        dest.writeInt(id_tipo_os);
        dest.writeInt(id_preventiva);
        dest.writeString(ss_descricao);
        dest.writeString(dt_aprova_reprova);
        dest.writeString(soli_nome);
        dest.writeString(func_nome);
        dest.writeString(ativ_desc);
        dest.writeString(prev_desc);
        dest.writeString(ativ_codi);
        dest.writeString(tipo);
        dest.writeString(situacao);
        // periodicidade is written here, between the two runs of Strings, to mirror the
        // constructor.
        dest.writeInt(periodicidade);
        dest.writeString(dept_name);
        dest.writeString(dt_programada);
        dest.writeString(func_codigo);
        dest.writeString(dept_codigo);
        dest.writeString(set_codigo);
        dest.writeString(set_desc);
        dest.writeString(centro_codigo);
        dest.writeString(centro_desc);
    }
}
