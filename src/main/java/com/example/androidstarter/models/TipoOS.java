package com.example.androidstarter.models;

/**
 * OS type: 1 corrective, 2 preventive, 3 from a checklist.
 */
public class TipoOS {

    private int id;
    private String tipo;

    public int getId() {
        return id;
    }

    public String getTipo() {
        return tipo;
    }
}
