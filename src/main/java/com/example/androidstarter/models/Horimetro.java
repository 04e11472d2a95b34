/*
 * Holds one hour meter's id, descricao and mac; only getters read them, and nothing here sets
 * them.
 */
package com.example.androidstarter.models;

/**
 * Hour meter from the horimetro server.
 */
public class Horimetro {

    private int id;
    private String descricao;
    private String mac;

    public int getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getMac() {
        return mac;
    }
}
