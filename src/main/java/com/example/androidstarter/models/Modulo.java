package com.example.androidstarter.models;

/**
 * A module the client has contracted.
 */
public class Modulo {

    private int id_modulo;

    public int getId_modulo() {
        return id_modulo;
    }
}
