/*
 * Stand-in for the app's back end, written from the app's calls (not the real server).
 * This file: login, clientes, usuarios, departamentos, setores, centros, ativos, maodeobras,
 * tipos de OS and horímetros. Codes follow Utils.retornaString in the app:
 * cadastrar 1 ok / 2 error / 3 duplicate codigo / 4 horímetro linked to another ativo;
 * usuarios 4 = e-mail in use; login 1 ok / 3 inactive / 4 service off / 5 wrong password / 6 unknown e-mail.
 */
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.Function;

class Cadastros {
    static final String ALL_PERMS = "gerenciar_usuarios;gerenciar_ativos;gerenciar_maodeobras;gerenciar_ss;gerenciar_os;"
            + "concluir_os;aprova_reprova_ss;gerenciar_preventivas;gerenciar_departamentos;gerenciar_checklists;"
            + "gerenciar_setores;gerenciar_centros;rel_horas;rel_qtdos;";
    static final String[] CLIENT_FIELDS = {"descricao", "bairro", "cnpj_cpf", "endereco", "cidade", "estado", "pais",
            "email", "cep", "nome_responsavel", "telefone"};

    static void register() {
        ROUTES.put("/usuarios/login", Cadastros::login);
        ROUTES.put("/clientes/cadastrar_cliente", Cadastros::cadastrarCliente);
        ROUTES.put("/clientes/get_cliente", Cadastros::getCliente);
        ROUTES.put("/clientes/editar_cliente", Cadastros::editarCliente);
        ROUTES.put("/usuarios/redefinir_senha", Cadastros::redefinirSenha);
        ROUTES.put("/usuarios/editar_usuario", Cadastros::editarUsuario);
        ROUTES.put("/usuarios/cadastrar_usuario", Cadastros::cadastrarUsuario);
        ROUTES.put("/usuarios/get_usuarios", r -> query(r, of("usuarios", r.cli), Cadastros::usuarioOut,
                o -> activeOk(r, o) && (dept(r) == 0 || I(o, "id_departamento") == dept(r)), "nome", "email"));
        ROUTES.put("/usuarios/excluir_usuario", Cadastros::excluirUsuario);

        String[] dep = {"codigo", "descricao"};
        ROUTES.put("/get_departamentos", r -> query(r, of("departamentos", r.cli), o -> copy(o),
                o -> dept(r) == 0 || I(o, "id") == dept(r), "codigo", "descricao"));
        ROUTES.put("/cadastrar_departamento", r -> save(r, "departamentos", false, dep, new String[0], null));
        ROUTES.put("/editar_departamento", r -> save(r, "departamentos", true, dep, new String[0], null));
        ROUTES.put("/excluir_departamento", r -> del(r, "departamentos", "setores", "id_departamento",
                "centros", "id_departamento", "ativos", "id_departamento", "usuarios", "id_departamento"));

        String[] setLinks = {"id_departamento", "departamentos"};
        ROUTES.put("/get_setores", r -> query(r, of("setores", r.cli), Cadastros::setorOut,
                o -> dept(r) == 0 || I(o, "id_departamento") == dept(r), "codigo", "descricao", "dept_codigo", "dept_desc"));
        ROUTES.put("/cadastrar_setor", r -> save(r, "setores", false, dep, setLinks, null));
        ROUTES.put("/editar_setor", r -> save(r, "setores", true, dep, setLinks, null));
        ROUTES.put("/excluir_setor", r -> del(r, "setores", "centros", "id_setor", "ativos", "id_setor"));

        String[] cenLinks = {"id_departamento", "departamentos", "id_setor", "setores"};
        ROUTES.put("/get_centros", r -> query(r, of("centros", r.cli), Cadastros::centroOut,
                o -> dept(r) == 0 || I(o, "id_departamento") == dept(r), "codigo", "descricao"));
        ROUTES.put("/cadastrar_centro", r -> save(r, "centros", false, dep, cenLinks, null));
        ROUTES.put("/editar_centro", r -> save(r, "centros", true, dep, cenLinks, null));
        ROUTES.put("/excluir_centro", r -> del(r, "centros", "ativos", "id_centro"));

        String[] atv = {"codigo", "descricao", "ativo"};
        String[] atvLinks = {"id_departamento", "departamentos", "id_setor", "setores", "id_centro", "centros", "id_horimetro", "horimetros"};
        ROUTES.put("/ativos/get_ativos", r -> query(r, of("ativos", r.cli), Cadastros::ativoOut,
                o -> activeOk(r, o) && (dept(r) == 0 || I(o, "id_departamento") == dept(r)), "codigo", "descricao"));
        ROUTES.put("/ativos/get_ativoByCodigo", r -> {
            for (JsonObject o : of("ativos", r.cli))
                if (S(o, "codigo").equalsIgnoreCase(r.s("codigo"))) return res(1, "Ativo encontrado", ativoOut(o));
            return err(2, "Ativo não encontrado");
        });
        ROUTES.put("/ativos/cadastrar_ativo", r -> save(r, "ativos", false, atv, atvLinks, Cadastros::horimetroFree));
        ROUTES.put("/ativos/editar_ativo", r -> save(r, "ativos", true, atv, atvLinks, Cadastros::horimetroFree));
        ROUTES.put("/ativos/excluir_ativo", r -> del(r, "ativos", "sss", "id_ativo", "oss", "id_ativo", "check_ativos", "id_ativo"));

        String[] mdo = {"codigo", "nome", "funcao", "area_executante", "ativo"};
        ROUTES.put("/maodeobras/get_maodeobras", r -> query(r, of("maodeobras", r.cli), o -> copy(o),
                o -> activeOk(r, o), "codigo", "nome", "funcao", "area_executante"));
        ROUTES.put("/maodeobras/cadastrar_maodeobra", r -> save(r, "maodeobras", false, mdo, new String[0], null));
        ROUTES.put("/maodeobras/editar_maodeobra", r -> save(r, "maodeobras", true, mdo, new String[0], null));
        ROUTES.put("/maodeobras/excluir_maodeobra", r -> del(r, "maodeobras", "sss", "id_funcionario", "oss", "id_funcionario",
                "horas", "id_maodeobra", "usuarios", "id_funcionario", "checklists", "id_funcionario"));

        ROUTES.put("/tiposos/get_tiposos", r -> query(r, t("tiposos"), o -> copy(o), o -> true, "tipo"));
        ROUTES.put("/horimetro/get_horimetros", r -> query(r, of("horimetros", r.cli), o -> copy(o),
                o -> activeOk(r, o), "descricao", "mac"));
    }

    // --- generic register save/delete

    /**
     * Create or edit (id) of a register of the client: text fields, optional links (param, table
     * pairs; omitted = unlinked), required codigo + second field, codigo unique per client (3),
     * extra check (may answer an error) before committing.
     */
    static JsonObject save(Req r, String table, boolean edit, String[] fields, String[] links, Function<JsonObject[], JsonObject> extra) {
        JsonObject row = edit ? find(table, r.i("id"), r.cli) : new JsonObject();
        if (row == null) return err(2, "Registro não encontrado");
        JsonObject n = row.deepCopy();
        for (String f : fields) n.addProperty(f, f.equals("ativo") ? ("N".equalsIgnoreCase(r.s(f)) ? "N" : "S") : r.s(f));
        if (r.s(fields[0]).isEmpty() || r.s(fields[1]).isEmpty()) return err(2, "Preencha os campos obrigatórios");
        for (int k = 0; k < links.length; k += 2)
            if (!link(r, n, links[k], links[k + 1])) return err(2, "Vínculo inválido: " + links[k]);
        if (dup(table, r.cli, r.s("codigo"), edit ? I(row, "id") : 0, o -> true)) return err(3, "Código já cadastrado");
        if (extra != null) { JsonObject e = extra.apply(new JsonObject[]{row, n}); if (e != null) return e; }
        n.addProperty("id_cliente", r.cli);
        if (!edit) return created("Cadastrado com sucesso", insert(table, n));
        merge(row, n);
        return ok("Alterado com sucesso");
    }

    /** Delete of a row of the client; 2 when unknown/another client's or still referenced (table, field pairs). */
    static JsonObject del(Req r, String table, String... usedIn) {
        JsonObject row = find(table, r.i("id"), r.cli);
        if (row == null) return err(2, "Registro não encontrado");
        if (used(I(row, "id"), usedIn)) return err(2, "Registro em uso; não pode ser excluído");
        delete(table, I(row, "id"));
        return ok("Excluído com sucesso");
    }

    /** 4 when the horímetro is already linked to another ativo. args: {old row, new row}. */
    static JsonObject horimetroFree(JsonObject[] rows) {
        int h = I(rows[1], "id_horimetro"), self = I(rows[0], "id");
        if (h != 0) for (JsonObject o : t("ativos")) if (I(o, "id_horimetro") == h && I(o, "id") != self)
            return err(4, "Horímetro já vinculado ao ativo " + S(o, "codigo"));
        return null;
    }

    // --- answer rows

    static JsonObject setorOut(JsonObject o) { return join(copy(o), "departamentos", I(o, "id_departamento"), "dept_codigo", "codigo", "dept_desc", "descricao"); }
    static JsonObject centroOut(JsonObject o) { return join(setorOut(o), "setores", I(o, "id_setor"), "set_codigo", "codigo", "set_desc", "descricao"); }
    static JsonObject ativoOut(JsonObject o) {
        JsonObject x = join(copy(o), "horimetros", I(o, "id_horimetro"), "hori_dsc", "descricao");
        join(x, "departamentos", I(o, "id_departamento"), "dept_codigo", "codigo", "dept_name", "descricao");
        join(x, "setores", I(o, "id_setor"), "set_codigo", "codigo", "set_desc", "descricao");
        return join(x, "centros", I(o, "id_centro"), "centro_codigo", "codigo", "centro_desc", "descricao");
    }
    /** User row without password (never other users' tokens). */
    static JsonObject usuarioOut(JsonObject o) {
        JsonObject x = copy(o);
        x.remove("senha");
        JsonObject f = byId("maodeobras", I(o, "id_funcionario"));
        x.addProperty("func_dsc", f == null ? null : S(f, "codigo") + " - " + S(f, "nome"));
        join(x, "departamentos", I(o, "id_departamento"), "dept_cod", "codigo", "dept_dsc", "descricao");
        join(x, "clientes", I(o, "id_cliente"), "servico_ativo", "servico_ativo");
        x.addProperty("login", S(o, "email"));
        if (!x.has("idioma")) x.addProperty("idioma", "pt");
        return x;
    }

    // --- login / clientes

    static JsonObject login(Req r) {
        JsonObject u = byEmail(r.s("email"), 0);
        if (u == null) return err(6, "E-mail não cadastrado");
        if (!r.p.getOrDefault("senha", "").equals(S(u, "senha"))) return err(5, "Senha incorreta");
        if (!"S".equals(S(u, "ativo"))) return err(3, "Usuário inativo");
        JsonObject c = byId("clientes", I(u, "id_cliente"));
        if (c == null || !"S".equals(S(c, "servico_ativo"))) return err(4, "Serviço desativado para esta empresa");
        String tk = token();
        TOKENS.put(tk, I(u, "id"));
        JsonObject d = usuarioOut(u);
        d.addProperty("auth_token", tk);
        JsonObject o = res(1, "Login efetuado", d);
        JsonArray mods = new JsonArray();
        if (c.has("modulos")) for (JsonElement m : c.getAsJsonArray("modulos")) mods.add(obj("id_modulo", m.getAsInt()));
        o.add("modulos", mods);
        return o;
    }

    static JsonObject byEmail(String email, int exceptId) {
        if (email.isEmpty()) return null;
        for (JsonObject u : t("usuarios")) if (email.equalsIgnoreCase(S(u, "email")) && I(u, "id") != exceptId) return u;
        return null;
    }

    static JsonObject cadastrarCliente(Req r) {
        String senha = r.p.getOrDefault("senha", "");
        if (r.s("descricao").isEmpty() || r.s("email").isEmpty() || senha.isEmpty()) return err(2, "Preencha os campos obrigatórios");
        if (byEmail(r.s("email"), 0) != null) return err(3, "E-mail já cadastrado");
        for (JsonObject c : t("clientes"))
            if (!r.s("cnpj_cpf").isEmpty() && r.s("cnpj_cpf").equals(S(c, "cnpj_cpf"))) return err(3, "CNPJ/CPF já cadastrado");
        JsonObject c = obj("numero", r.i("numero"), "tipo_cliente", r.i("tipo_cliente") == 1 ? 1 : 2,
                "servico_ativo", "S", "limite_uso", 1000, "modulos", new int[]{1, 2, 3});
        for (String f : CLIENT_FIELDS) c.addProperty(f, r.s(f));
        insert("clientes", c);
        insert("usuarios", obj("id_cliente", I(c, "id"), "email", r.s("email"), "senha", senha,
                "nome", r.s("nome_responsavel").isEmpty() ? r.s("descricao") : r.s("nome_responsavel"), "telefone", r.s("telefone"),
                "id_perfil", 2, "ativo", "S", "perms", ALL_PERMS, "id_funcionario", 0, "id_departamento", 0));
        return created("Empresa cadastrada", c);
    }

    static JsonObject getCliente(Req r) {
        JsonObject c = byId("clientes", r.cli);
        if (c == null || (r.i("id") != 0 && r.i("id") != r.cli)) return err(2, "Empresa não encontrada");
        JsonObject x = copy(c);
        x.remove("modulos");
        return res(1, "Empresa encontrada", x);
    }

    static JsonObject editarCliente(Req r) {
        JsonObject c = byId("clientes", r.cli);
        if (c == null || r.i("id") != r.cli || I(r.user, "id_perfil") != 2) return err(2, "Sem permissão");
        if (r.s("descricao").isEmpty()) return err(2, "Preencha os campos obrigatórios");
        for (String f : CLIENT_FIELDS) if (r.has(f)) c.addProperty(f, r.s(f));
        if (r.has("numero")) c.addProperty("numero", r.i("numero"));
        return ok("Alterado com sucesso");
    }

    // --- usuarios

    static boolean canManage(Req r) {
        String p = S(r.user, "perms");
        return I(r.user, "id_perfil") == 2 || (p != null && p.contains("gerenciar_usuarios"));
    }

    static JsonObject redefinirSenha(Req r) {
        String senha = r.p.getOrDefault("senha", "");
        if (r.i("id") != I(r.user, "id") || senha.isEmpty()) return err(2, "Não foi possível alterar a senha");
        r.user.addProperty("senha", senha);
        return ok("Senha alterada");
    }

    static JsonObject cadastrarUsuario(Req r) {
        if (!canManage(r)) return err(2, "Sem permissão");
        String senha = r.p.getOrDefault("senha", "");
        if (r.s("email").isEmpty() || r.s("nome").isEmpty() || senha.isEmpty()) return err(2, "Preencha os campos obrigatórios");
        if (byEmail(r.s("email"), 0) != null) return err(4, "E-mail já cadastrado");
        JsonObject u = obj("id_cliente", r.cli, "email", r.s("email"), "senha", senha, "nome", r.s("nome"), "telefone", r.s("telefone"),
                "id_perfil", 3, "ativo", "N".equals(r.s("ativo")) ? "N" : "S", "perms", r.s("perms"));
        if (!link(r, u, "id_funcionario", "maodeobras") || !link(r, u, "id_departamento", "departamentos")) return err(2, "Vínculo inválido");
        return created("Usuário cadastrado", insert("usuarios", u));
    }

    /** Admin edit (perms sent) or self-edit from the profile screen (no perms: only nome/email/id_funcionario). */
    static JsonObject editarUsuario(Req r) {
        JsonObject u = find("usuarios", r.i("id"), r.cli);
        boolean self = u != null && I(u, "id") == I(r.user, "id");
        if (u == null) return err(2, "Usuário não encontrado");
        if (r.s("email").isEmpty() || r.s("nome").isEmpty()) return err(2, "Preencha os campos obrigatórios");
        if (byEmail(r.s("email"), I(u, "id")) != null) return err(4, "E-mail já cadastrado");
        JsonObject n = u.deepCopy();
        if (!r.has("perms")) {
            if (!self) return err(2, "Sem permissão");
            if (r.has("id_funcionario") && !link(r, n, "id_funcionario", "maodeobras")) return err(2, "Vínculo inválido");
        } else {
            if (!canManage(r) || (I(u, "id_perfil") == 2 && !self)) return err(2, "Sem permissão");
            if (!link(r, n, "id_funcionario", "maodeobras") || !link(r, n, "id_departamento", "departamentos")) return err(2, "Vínculo inválido");
            put(n, "telefone", r.s("telefone"), "perms", r.s("perms"));
            if (I(u, "id_perfil") != 2) n.addProperty("ativo", "N".equals(r.s("ativo")) ? "N" : "S");
        }
        put(n, "nome", r.s("nome"), "email", r.s("email"));
        merge(u, n);
        return ok("Usuário alterado");
    }

    static JsonObject excluirUsuario(Req r) {
        JsonObject u = find("usuarios", r.i("id"), r.cli);
        if (u == null || !canManage(r) || (I(u, "id_perfil") == 2 && I(u, "id") != I(r.user, "id"))) return err(2, "Não foi possível excluir");
        JsonObject e = del(r, "usuarios", "sss", "id_solicitante", "oss", "id_solicitante");
        if (I(e, "status") == 1) TOKENS.values().removeIf(v -> v == I(u, "id"));
        return e;
    }
}
