/*
 * Carries the client's registration data in private fields read only through getters. There is no
 * setter or constructor, so values come only from code that writes the fields directly, and an
 * instance made with new holds null strings and a numero of 0.
 */
package com.example.androidstarter.models;

/**
 * The company (tenant) the user belongs to.
 */
public class Cliente {

    private String descricao;
    private String bairro;
    private String cnpj_cpf;
    private String email;
    private String endereco;
    private String cidade;
    private String estado;
    private String pais;
    private String cep;
    private String nome_responsavel;
    /**
     * An int, unlike the other address parts, so an absent number reads as 0 rather than null.
     */
    private int numero;
    private String telefone;

    public String getDescricao() {
        return descricao;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCnpj_cpf() {
        return cnpj_cpf;
    }

    public String getEmail() {
        return email;
    }

    public String getEndereco() {
        return endereco;
    }

    public String getCidade() {
        return cidade;
    }

    public String getEstado() {
        return estado;
    }

    public String getPais() {
        return pais;
    }

    public String getCep() {
        return cep;
    }

    public String getNome_responsavel() {
        return nome_responsavel;
    }

    public int getNumero() {
        return numero;
    }

    public String getTelefone() {
        return telefone;
    }
}
