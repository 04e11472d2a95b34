/*
 * Plain holder of an id, an id_horimetro and three strings, with no Parcelable support and no
 * logic. diferenca is stored as set and is never derived from dt_ligado and dt_desligado here.
 */
package com.example.androidstarter.models;

public class Horimetro_log {

    private int id;
    private int id_horimetro;
    private String dt_ligado;
    private String dt_desligado;
    /**
     * Fields default to 0 and null because no constructor is declared.
     */
    private String diferenca;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId_horimetro() {
        return id_horimetro;
    }

    public void setId_horimetro(int id_horimetro) {
        this.id_horimetro = id_horimetro;
    }

    public String getDt_ligado() {
        return dt_ligado;
    }

    public void setDt_ligado(String dt_ligado) {
        this.dt_ligado = dt_ligado;
    }

    public String getDt_desligado() {
        return dt_desligado;
    }

    public void setDt_desligado(String dt_desligado) {
        this.dt_desligado = dt_desligado;
    }

    public String getDiferenca() {
        return diferenca;
    }

    public void setDiferenca(String diferenca) {
        this.diferenca = diferenca;
    }
}
