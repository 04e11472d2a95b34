/*
 * Holds one row of values as a plain bean with no Parcelable support, so unlike the Parcelable
 * classes beside it, it cannot be written to a Parcel directly. The date fields and diferenca are
 * strings kept exactly as set. Nothing here parses dt_inicio or dt_fim, or computes diferenca from
 * them.
 */
package com.example.androidstarter.models;

public class HorasTrab {

    /**
     * No constructor is declared, so the implicit one leaves id_os, codigo and os_codi at 0 and
     * every String null until the setters run.
     */
    private int id_os;
    private int codigo;
    /**
     * dt_inicio and dt_fim are free-form strings, and their format is whatever the caller passes
     * to the setters.
     */
    private String dt_inicio;
    private String dt_fim;
    /**
     * diferenca is stored on its own, and this class does not keep it consistent with dt_inicio
     * and dt_fim.
     */
    private String diferenca;
    private String descricao;
    /**
     * os_codi is an int, unlike the other *_codi fields, which are strings, so comparing codes
     * across them needs a conversion.
     */
    private int os_codi;
    private String os_desc;
    private String func_codi;
    private String func_nome;
    private String ativ_codi;
    private String ativ_desc;
    private String dept_codi;
    private String dept_desc;
    private String set_codi;
    private String set_desc;

    public int getId_os() {
        return id_os;
    }

    public void setId_os(int id_os) {
        this.id_os = id_os;
    }

    public int getCodigo() {
        return codigo;
    }

    public void setCodigo(int codigo) {
        this.codigo = codigo;
    }

    public String getDt_inicio() {
        return dt_inicio;
    }

    public void setDt_inicio(String dt_inicio) {
        this.dt_inicio = dt_inicio;
    }

    public String getDt_fim() {
        return dt_fim;
    }

    public void setDt_fim(String dt_fim) {
        this.dt_fim = dt_fim;
    }


    public String getDiferenca() {
        return diferenca;
    }

    public void setDiferenca(String diferenca) {
        this.diferenca = diferenca;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public int getOs_codi() {
        return os_codi;
    }

    public void setOs_codi(int os_codi) {
        this.os_codi = os_codi;
    }

    public String getOs_desc() {
        return os_desc;
    }

    public void setOs_desc(String os_desc) {
        this.os_desc = os_desc;
    }

    public String getFunc_codi() {
        return func_codi;
    }

    public void setFunc_codi(String func_codi) {
        this.func_codi = func_codi;
    }

    public String getFunc_nome() {
        return func_nome;
    }

    public void setFunc_nome(String func_nome) {
        this.func_nome = func_nome;
    }

    public String getAtiv_codi() {
        return ativ_codi;
    }

    public void setAtiv_codi(String ativ_codi) {
        this.ativ_codi = ativ_codi;
    }

    public String getAtiv_desc() {
        return ativ_desc;
    }

    public void setAtiv_desc(String ativ_desc) {
        this.ativ_desc = ativ_desc;
    }

    public String getDept_codi() {
        return dept_codi;
    }

    public void setDept_codi(String dept_codi) {
        this.dept_codi = dept_codi;
    }

    public String getDept_desc() {
        return dept_desc;
    }

    public void setDept_desc(String dept_desc) {
        this.dept_desc = dept_desc;
    }

    public String getSet_codi() {
        return set_codi;
    }

    public void setSet_codi(String set_codi) {
        this.set_codi = set_codi;
    }

    public String getSet_desc() {
        return set_desc;
    }

    public void setSet_desc(String set_desc) {
        this.set_desc = set_desc;
    }

}
