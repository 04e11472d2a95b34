/*
 * Carries a user's account data (ids, login, contact details, department, a permissions string and
 * a token) as a Parcelable, so it can be passed between Android components. writeToParcel and the
 * protected Parcel constructor, reached through CREATOR, move the values in one fixed order, and
 * each must mirror the other. Alternatively, the empty constructor plus the setters build an
 * instance by hand.
 */
package com.example.androidstarter.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Usuario implements Parcelable {
    private int id;
    private String idioma;
    private String login;
    private String email;
    private String nome;
    private int id_cliente;
    private int id_perfil;
    private String ativo;
    private String servico_ativo;
    private Date dt_expiracao;
    private int id_funcionario;
    private String func_dsc;
    private String telefone;
    private String dt_vencimento;
    private int id_licenca;
    private int id_departamento;
    private String dept_cod;
    private String dept_dsc;
    /**
     * perms and auth_token are plain Strings and are the last two values in the parcel.
     */
    private String perms;
    private String auth_token;

    /**
     * Leaves every int at 0 and every String and the Date null. Callers fill the fields through
     * the setters.
     */
    public Usuario() {

    }

    /**
     * Reads values in the exact order writeToParcel writes them. A field added in one method
     * without the matching step in the other shifts every later value.
     */
    protected Usuario(Parcel in) {
        id = in.readInt();
        idioma = in.readString();
        login = in.readString();
        email = in.readString();
        nome = in.readString();
        id_cliente = in.readInt();
        id_perfil = in.readInt();
        ativo = in.readString();
        servico_ativo = in.readString();
        // id_funcionario comes straight after servico_ativo here, matching the write order.
        id_funcionario = in.readInt();
        func_dsc = in.readString();
        telefone = in.readString();
        dt_vencimento = in.readString();
        id_licenca = in.readInt();
        id_departamento = in.readInt();
        dept_cod = in.readString();
        dept_dsc = in.readString();
        perms = in.readString();
        auth_token = in.readString();
    }

    /**
     * Android calls CREATOR to rebuild a Usuario, or an array of them, from a Parcel, for example
     * from Intent extras.
     */
    public static final Creator<Usuario> CREATOR = new Creator<Usuario>() {
        @Override
        public Usuario createFromParcel(Parcel in) {
            return new Usuario(in);
        }

        @Override
        public Usuario[] newArray(int size) {
            return new Usuario[size];
        }
    };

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
        dest.writeString(idioma);
        dest.writeString(login);
        dest.writeString(email);
        dest.writeString(nome);
        dest.writeInt(id_cliente);
        dest.writeInt(id_perfil);
        dest.writeString(ativo);
        dest.writeString(servico_ativo);
        dest.writeInt(id_funcionario);
        dest.writeString(func_dsc);
        dest.writeString(telefone);
        dest.writeString(dt_vencimento);
        dest.writeInt(id_licenca);
        dest.writeInt(id_departamento);
        dest.writeString(dept_cod);
        dest.writeString(dept_dsc);
        dest.writeString(perms);
        dest.writeString(auth_token);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getIdioma() {
        return idioma;
    }

    public void setIdioma(String idioma) {
        this.idioma = idioma;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public int getId_cliente() {
        return id_cliente;
    }

    public void setId_cliente(int id_cliente) {
        this.id_cliente = id_cliente;
    }

    public int getId_perfil() {
        return id_perfil;
    }

    public void setId_perfil(int id_perfil) {
        this.id_perfil = id_perfil;
    }

    public String getAtivo() {
        return ativo;
    }

    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }

    public String getServico_ativo() {
        return servico_ativo;
    }

    public void setServico_ativo(String servico_ativo) {
        this.servico_ativo = servico_ativo;
    }

    /**
     * Returns the stored Date reference itself, so a caller that changes that Date also changes
     * this Usuario's value.
     */
    public Date getDt_expiracao() {
        return dt_expiracao;
    }

    /**
     * Stores the given Date reference as is, without a copy.
     */
    public void setDt_expiracao(Date dt_expiracao) {
        this.dt_expiracao = dt_expiracao;
    }

    public int getId_funcionario() {
        return id_funcionario;
    }

    public void setId_funcionario(int id_funcionario) {
        this.id_funcionario = id_funcionario;
    }

    public String getFunc_dsc() {
        return func_dsc;
    }

    public void setFunc_dsc(String func_dsc) {
        this.func_dsc = func_dsc;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getDt_vencimento() {
        return dt_vencimento;
    }

    public void setDt_vencimento(String dt_vencimento) {
        this.dt_vencimento = dt_vencimento;
    }

    public int getId_licenca() {
        return id_licenca;
    }

    public void setId_licenca(int id_licenca) {
        this.id_licenca = id_licenca;
    }

    public int getId_departamento() {
        return id_departamento;
    }

    public void setId_departamento(int id_departamento) {
        this.id_departamento = id_departamento;
    }

    public String getDept_cod() {
        return dept_cod;
    }

    public void setDept_cod(String dept_cod) {
        this.dept_cod = dept_cod;
    }

    public String getDept_dsc() {
        return dept_dsc;
    }

    public void setDept_dsc(String dept_dsc) {
        this.dept_dsc = dept_dsc;
    }

    public String getPerms() {
        return perms;
    }

    public void setPerms(String perms) {
        this.perms = perms;
    }

    /**
     * Returns the token string exactly as stored. This class neither checks nor transforms it.
     */
    public String getAuth_token() {
        return auth_token;
    }

    public void setAuth_token(String auth_token) {
        this.auth_token = auth_token;
    }
}
