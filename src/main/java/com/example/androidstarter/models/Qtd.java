package com.example.androidstarter.models;

/**
 * One count of the OS/SS quantities report.
 */
public class Qtd {

    private int valor;

    public int getValor() {
        return valor;
    }
}
