package com.example.androidstarter.models;

/**
 * Step of a preventive plan or of an OS. situacao "S" means done; null means open.
 */
public class Etapa {

    private int id;
    private String descricao;
    private String situacao;

    public Etapa() {}

    public Etapa(String descricao) {
        this.descricao = descricao;
    }

    public int getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getSituacao() {
        return situacao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
