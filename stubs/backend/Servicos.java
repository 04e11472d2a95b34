/*
 * Stand-in for the app's back end, written from the app's calls (not the real server).
 * This file: preventivas and their etapas, per-OS etapas, SS (solicitações), OS (ordens),
 * worked hours (add_horas, verify_os_maodeobra, historico_os) and cancelar_os.
 * SS situacao X (waiting) / A (approved, creates an OS) / R (rejected); OS situacao P / C / X.
 * Code 5 = client's limite_uso (number of OS + SS) reached.
 */
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class Servicos {
    static void register() {
        ROUTES.put("/preventivas/get_preventivas", r -> query(r, of("preventivas", r.cli), o -> copy(o), o -> true, "codigo", "descricao"));
        ROUTES.put("/preventivas/cadastrar_preventiva", r -> savePreventiva(r, false));
        ROUTES.put("/preventivas/editar_preventiva", r -> savePreventiva(r, true));
        ROUTES.put("/preventivas/excluir_preventiva", r -> {
            JsonObject e = Cadastros.del(r, "preventivas", "oss", "id_preventiva", "sss", "id_preventiva");
            if (I(e, "status") == 1) t("etapas").removeIf(x -> I(x, "id_preventiva") == r.i("id"));
            return e;
        });
        ROUTES.put("/etapas/get_etapas", r -> find("preventivas", r.i("id_preventiva"), r.cli) == null ? err(2, "Preventiva não encontrada")
                : list(where("etapas", e -> I(e, "id_preventiva") == r.i("id_preventiva"))));
        ROUTES.put("/etapas/get_etapas_os", r -> find("oss", r.i("id_os"), r.cli) == null ? err(2, "OS não encontrada")
                : list(where("etapas_os", e -> I(e, "id_os") == r.i("id_os"))));
        ROUTES.put("/etapas/enviar_etapas", Servicos::enviarEtapas);

        ROUTES.put("/sss/get_sss", r -> query(r, newest(of("sss", r.cli)), Servicos::labels, o -> keep(r, o),
                "codigo", "ss_descricao", "ativ_codi", "ativ_desc", "soli_nome", "func_nome"));
        ROUTES.put("/sss/cadastrar_ss", r -> create(r, "sss", "ss_descricao", "situacao", "X", "dt_abertura", now(), "dt_aprova_reprova", null));
        ROUTES.put("/sss/editar_ss", r -> edit(r, "sss", "ss_descricao", "X"));
        ROUTES.put("/sss/aprova_reprova_ss", Servicos::aprovaReprova);

        ROUTES.put("/oss/get_oss", r -> query(r, newest(of("oss", r.cli)), Servicos::osOut, o -> keep(r, o),
                "codigo", "os_descricao", "ativ_codi", "ativ_desc", "soli_nome", "func_nome", "tipo"));
        ROUTES.put("/oss/cadastrar_os", Servicos::createOs);
        ROUTES.put("/oss/editar_os", r -> edit(r, "oss", "os_descricao", "P"));
        ROUTES.put("/oss/concluir_os", r -> close(r, "C", r.dt("dt_conclusao") == null ? now() : r.dt("dt_conclusao")));
        ROUTES.put("/cancelar_os", r -> close(r, "X", null));
        ROUTES.put("/verify_os_maodeobra", r -> {
            JsonObject h = openSession(r.cli, r.i("id_maodeobra"));
            return h == null ? err(2, "Nenhum serviço em andamento") : res(1, "Serviço em andamento", osOut(byId("oss", I(h, "id_os"))));
        });
        ROUTES.put("/add_horas", Servicos::addHoras);
        ROUTES.put("/historico_os", r -> {
            if (find("oss", r.i("id_os"), r.cli) == null) return err(2, "OS não encontrada");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject h : byStart(where("horas", h -> I(h, "id_os") == r.i("id_os")))) l.add(horaOut(h));
            return list(l);
        });
    }

    // --- preventivas / etapas

    static JsonObject savePreventiva(Req r, boolean edit) {
        String per = r.s("periodicidade");
        if (!per.matches("\\d{1,5}")) return err(2, "Periodicidade inválida");
        JsonObject res = Cadastros.save(r, "preventivas", edit, new String[]{"codigo", "descricao"}, new String[0],
                rows -> { rows[1].addProperty("periodicidade", Integer.parseInt(per)); return null; });
        if (I(res, "status") != 1) return res;
        int id = edit ? r.i("id") : I(res, "id");
        t("etapas").removeIf(e -> I(e, "id_preventiva") == id);
        for (String d : r.arr("etapas", "descricao")) if (!d.isEmpty()) insert("etapas", obj("id_preventiva", id, "descricao", d));
        return res;
    }

    /** Marks the posted per-OS etapas done ("S"); all must be etapas of this client's OS. */
    static JsonObject enviarEtapas(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (String id : r.arr("etapas", "id")) {
            JsonObject e = byId("etapas_os", toInt(id));
            if (e == null || find("oss", I(e, "id_os"), r.cli) == null) return err(2, "Etapa não encontrada: " + id);
            l.add(e);
        }
        for (JsonObject e : l) e.addProperty("situacao", "S");
        return ok("Etapas registradas");
    }

    /** Replaces the OS's etapas with a copy of its preventiva's etapas (type 2 only). */
    static void copyEtapas(JsonObject os) {
        int id = I(os, "id");
        t("etapas_os").removeIf(e -> I(e, "id_os") == id);
        if (I(os, "id_tipo_os") != 2 || I(os, "id_preventiva") == 0) return;
        for (JsonObject p : where("etapas", e -> I(e, "id_preventiva") == I(os, "id_preventiva")))
            insert("etapas_os", obj("id_os", id, "descricao", S(p, "descricao"), "situacao", null));
    }

    // --- SS / OS

    static List<JsonObject> newest(List<JsonObject> l) { l.sort(Comparator.comparingInt(o -> -I(o, "id"))); return l; }

    /** situacao filter + department scope (the ativo's department). */
    static boolean keep(Req r, JsonObject o) {
        String sit = r.s("situacao");
        if (!sit.isEmpty() && !sit.equals(S(o, "situacao"))) return false;
        return dept(r) == 0 || I(byId("ativos", I(o, "id_ativo")), "id_departamento") == dept(r);
    }

    /** SS/OS answer row with the joined labels the models read. */
    static JsonObject labels(JsonObject o) {
        JsonObject x = copy(o), a = byId("ativos", I(o, "id_ativo")), p = byId("preventivas", I(o, "id_preventiva"));
        join(x, "usuarios", I(o, "id_solicitante"), "soli_nome", "nome");
        join(x, "maodeobras", I(o, "id_funcionario"), "func_nome", "nome", "func_codigo", "codigo");
        join(x, "ativos", I(o, "id_ativo"), "ativ_codi", "codigo", "ativ_desc", "descricao");
        join(x, "preventivas", I(o, "id_preventiva"), "prev_desc", "descricao", "prev_codigo", "codigo");
        join(x, "tiposos", I(o, "id_tipo_os"), "tipo", "tipo");
        join(x, "departamentos", I(a, "id_departamento"), "dept_name", "descricao", "dept_codigo", "codigo");
        join(x, "setores", I(a, "id_setor"), "set_codigo", "codigo", "set_desc", "descricao");
        join(x, "centros", I(a, "id_centro"), "centro_codigo", "codigo", "centro_desc", "descricao");
        x.addProperty("periodicidade", I(p, "periodicidade"));
        return x;
    }
    static JsonObject osOut(JsonObject o) { return labels(o); }

    /** Copies the SS/OS form fields into n; answers an error or null. Omitted optionals = cleared. */
    static JsonObject fill(Req r, JsonObject n, String descKey) {
        if (r.s(descKey).isEmpty()) return err(2, "Informe a descrição");
        if (find("ativos", r.i("id_ativo"), r.cli) == null) return err(2, "Ativo inválido");
        int tipo = r.i("id_tipo_os") == 0 ? 1 : r.i("id_tipo_os");
        if (byId("tiposos", tipo) == null) return err(2, "Tipo de OS inválido");
        if (!link(r, n, "id_preventiva", "preventivas") || !link(r, n, "id_funcionario", "maodeobras")) return err(2, "Vínculo inválido");
        String prog = r.dt("dt_programada");
        if (prog != null && pdt(prog) == null) return err(2, "Data programada inválida");
        int sol = find("usuarios", r.i("id_solicitante"), r.cli) == null ? I(r.user, "id") : r.i("id_solicitante");
        put(n, descKey, r.s(descKey), "id_ativo", r.i("id_ativo"), "id_tipo_os", tipo, "id_solicitante", sol, "dt_programada", prog);
        return null;
    }

    static boolean overLimit(int cli) {
        int lim = I(byId("clientes", cli), "limite_uso");
        return lim > 0 && of("oss", cli).size() + of("sss", cli).size() >= lim;
    }
    static int nextCodigo(String table, int cli) {
        int m = 0;
        for (JsonObject o : of(table, cli)) m = Math.max(m, I(o, "codigo"));
        return m + 1;
    }

    /** New SS/OS (code 5 over the usage limit) with a sequential codigo per client; an OS of type 2 gets its plan's etapas. */
    static JsonObject create(Req r, String table, String descKey, Object... extra) {
        JsonObject n = new JsonObject(), e = fill(r, n, descKey);
        if (e != null) return e;
        if (overLimit(r.cli)) return err(5, "Limite de uso atingido");
        insert(table, put(n, "id_cliente", r.cli, "codigo", nextCodigo(table, r.cli)));
        put(n, extra);
        if (table.equals("oss")) copyEtapas(n);
        return created("Cadastrado com sucesso", n);
    }

    /** Edit of an SS still X / an OS still P; an OS whose type/plan changed gets new etapas. */
    static JsonObject edit(Req r, String table, String descKey, String sit) {
        JsonObject o = find(table, r.i("id"), r.cli);
        if (o == null || !sit.equals(S(o, "situacao"))) return err(2, "Registro não encontrado ou já encerrado");
        JsonObject n = o.deepCopy(), e = fill(r, n, descKey);
        if (e != null) return e;
        boolean plan = I(n, "id_tipo_os") != I(o, "id_tipo_os") || I(n, "id_preventiva") != I(o, "id_preventiva");
        merge(o, n);
        if (plan && table.equals("oss")) copyEtapas(o);
        return ok("Alterado com sucesso");
    }

    /** Concludes (C) or cancels (X) a pending OS. */
    static JsonObject close(Req r, String sit, String dt) {
        JsonObject os = find("oss", r.i("id"), r.cli);
        if (os == null || !"P".equals(S(os, "situacao")) || (dt != null && pdt(dt) == null)) return err(2, "OS não encontrada ou não pendente");
        if (dt != null) os.addProperty("dt_conclusao", dt);
        os.addProperty("situacao", sit);
        return ok(sit.equals("C") ? "OS concluída" : "OS cancelada");
    }

    /** A: approves the SS and creates an OS (P) from the posted OS fields (SS values as defaults); R: rejects. */
    static JsonObject aprovaReprova(Req r) {
        JsonObject ss = find("sss", r.i("id"), r.cli);
        String sit = r.s("situacao");
        if (ss == null || !"X".equals(S(ss, "situacao")) || !(sit.equals("A") || sit.equals("R"))) return err(2, "SS não encontrada ou já avaliada");
        String dt = r.dt("dt_aprova_reprova");
        if (pdt(dt) == null) dt = now();
        if (sit.equals("A")) {
            Req q = new Req(r.user);
            q.p.put("os_descricao", S(ss, "ss_descricao"));
            for (String k : new String[]{"id_ativo", "id_tipo_os", "id_preventiva", "id_solicitante", "id_funcionario"}) q.p.put(k, "" + I(ss, k));
            if (S(ss, "dt_programada") != null) q.p.put("dt_programada", S(ss, "dt_programada"));
            q.p.put("dt_abertura", dt);
            r.p.remove("id");
            q.p.putAll(r.p);
            JsonObject res = createOs(q);
            if (I(res, "status") != 1) return res;
            ss.addProperty("id_os", I(res, "id"));
        }
        put(ss, "situacao", sit, "dt_aprova_reprova", dt);
        return sit.equals("A") ? created("SS aprovada; OS gerada", byId("oss", I(ss, "id_os"))) : ok("SS reprovada");
    }

    static JsonObject createOs(Req r) {
        String ab = r.dt("dt_abertura");
        return create(r, "oss", "os_descricao", "situacao", "P", "dt_abertura", pdt(ab) == null ? now() : ab, "dt_conclusao", null);
    }

    // --- hours

    static JsonObject openSession(int cli, int idMaodeobra) {
        for (JsonObject h : of("horas", cli)) if (I(h, "id_maodeobra") == idMaodeobra && S(h, "dt_fim") == null) return h;
        return null;
    }
    static List<JsonObject> byStart(List<JsonObject> l) { l.sort(Comparator.comparing(h -> S(h, "dt_inicio"))); return l; }

    /** Short description of an hour row, used as the message of a conflict (3). */
    static String describe(JsonObject h) {
        return "OS " + I(byId("oss", I(h, "id_os")), "codigo") + ": " + S(h, "dt_inicio")
                + (S(h, "dt_fim") == null ? " (em andamento)" : " a " + S(h, "dt_fim"));
    }

    /** tipo I starts a session, F finishes the open one of (id_os, id_maodeobra), M inserts a complete row. */
    static JsonObject addHoras(Req r) {
        JsonObject os = find("oss", r.i("id_os"), r.cli), m = find("maodeobras", r.i("id_maodeobra"), r.cli);
        if (os == null || m == null) return err(2, "OS ou mão de obra inválida");
        JsonObject open = openSession(r.cli, I(m, "id"));
        LocalDateTime ini = pdt(r.s("dt_inicio")), fim = pdt(r.s("dt_fim"));
        switch (r.s("tipo")) {
            case "I": {
                if (ini == null || !"P".equals(S(os, "situacao"))) return err(2, "Data inválida ou OS não pendente");
                if (open != null) return err(3, describe(open));
                return created("Serviço iniciado", insert("horas", hora(r, ini, null)));
            }
            case "F": {
                if (fim == null || open == null || I(open, "id_os") != I(os, "id")) return err(2, "Nenhum serviço iniciado nesta OS");
                if (fim.isBefore(pdt(S(open, "dt_inicio")))) return err(3, S(open, "dt_inicio"));
                put(open, "dt_fim", fim.format(DT), "descricao", r.s("descricao").isEmpty() ? null : r.s("descricao"));
                return ok("Serviço finalizado");
            }
            case "M": {
                if (ini == null || fim == null) return err(2, "Data inválida");
                if (ini.isAfter(fim)) return err(3, "início " + ini.format(DT) + " depois do fim " + fim.format(DT));
                for (JsonObject h : of("horas", r.cli)) {
                    if (I(h, "id_maodeobra") != I(m, "id")) continue;
                    LocalDateTime a = pdt(S(h, "dt_inicio")), b = S(h, "dt_fim") == null ? LocalDateTime.MAX : pdt(S(h, "dt_fim"));
                    if (ini.isBefore(b) && a.isBefore(fim) || ini.equals(a)) return err(3, describe(h));
                }
                return created("Horas lançadas", insert("horas", hora(r, ini, fim)));
            }
            default:
                return err(2, "Tipo inválido");
        }
    }

    static JsonObject hora(Req r, LocalDateTime ini, LocalDateTime fim) {
        return obj("id_cliente", r.cli, "id_os", r.i("id_os"), "id_maodeobra", r.i("id_maodeobra"), "dt_inicio", ini.format(DT),
                "dt_fim", fim == null ? null : fim.format(DT), "descricao", fim == null || r.s("descricao").isEmpty() ? null : r.s("descricao"));
    }

    static long seconds(JsonObject h) {
        if (S(h, "dt_fim") == null) return 0;
        return Math.max(0, Duration.between(pdt(S(h, "dt_inicio")), pdt(S(h, "dt_fim"))).getSeconds());
    }
    static String hms(long s, String hoursFmt) { return String.format(hoursFmt + ":%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    /** HorasTrab answer row (historico_os and get_horastrab). */
    static JsonObject horaOut(JsonObject h) {
        JsonObject x = copy(h), os = byId("oss", I(h, "id_os")), a = byId("ativos", I(os, "id_ativo"));
        put(x, "codigo", I(os, "codigo"), "os_codi", I(os, "codigo"), "os_desc", S(os, "os_descricao"),
                "diferenca", S(h, "dt_fim") == null ? null : hms(seconds(h), "%02d"));
        join(x, "maodeobras", I(h, "id_maodeobra"), "func_codi", "codigo", "func_nome", "nome");
        join(x, "ativos", I(a, "id"), "ativ_codi", "codigo", "ativ_desc", "descricao");
        join(x, "departamentos", I(a, "id_departamento"), "dept_codi", "codigo", "dept_desc", "descricao");
        return join(x, "setores", I(a, "id_setor"), "set_codi", "codigo", "set_desc", "descricao");
    }
}
