/*
 * Stand-in for the app's back end, written from the app's calls (not the real server).
 * This file: checklists (template = assets + items), execution answers per asset,
 * concluir_checklist (concludes and reprograms a new pending copy), and the reports
 * get_qtdssos (5 counts) and get_horastrab (closed hour rows + total "tempo").
 * Report ranges: dt_inicial 00:00:00 up to dt_final 23:59:59, both inclusive.
 */
package backend;

import static backend.BackendServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class Checklists {
    static void register() {
        ROUTES.put("/get_checklists", r -> query(r, Servicos.newest(of("checklists", r.cli)), Checklists::checklistOut,
                o -> r.s("status").isEmpty() || r.s("status").equals(S(o, "status")), "codigo", "descricao", "func_nome"));
        ROUTES.put("/cadastrar_checklist", r -> save(r, false));
        ROUTES.put("/editar_checklist", r -> save(r, true));
        ROUTES.put("/excluir_checklist", r -> {
            JsonObject c = find("checklists", r.i("id"), r.cli);
            if (c == null || !"P".equals(S(c, "status"))) return err(2, "Checklist não encontrado ou já concluído");
            int id = I(c, "id");
            for (String tb : new String[]{"check_ativos", "check_itens", "check_respostas"}) t(tb).removeIf(o -> I(o, "id_checklist") == id);
            delete("checklists", id);
            return ok("Excluído com sucesso");
        });
        ROUTES.put("/get_itenscheck", r -> find("checklists", r.i("id_checklist"), r.cli) == null ? err(2, "Checklist não encontrado")
                : list(where("check_itens", o -> I(o, "id_checklist") == r.i("id_checklist"))));
        ROUTES.put("/get_ativoscheck", Checklists::ativos);
        ROUTES.put("/get_itenscheckativo", r -> find("checklists", r.i("id_checklist"), r.cli) == null ? err(2, "Checklist não encontrado")
                : list(answers(r.i("id_checklist"), r.i("id_ativo"))));
        ROUTES.put("/send_itenscheck", Checklists::send);
        ROUTES.put("/concluir_checklist", Checklists::concluir);
        ROUTES.put("/get_qtdssos", Checklists::qtdssos);
        ROUTES.put("/get_horastrab", Checklists::horastrab);
    }

    static JsonObject checklistOut(JsonObject o) { return join(copy(o), "maodeobras", I(o, "id_funcionario"), "func_nome", "nome"); }

    static List<JsonObject> answers(int idChecklist, int idAtivo) {
        return where("check_respostas", o -> I(o, "id_checklist") == idChecklist && I(o, "id_ativo") == idAtivo);
    }

    /** cadastrar/editar: fields + the complete asset set and item template (both replaced). */
    static JsonObject save(Req r, boolean edit) {
        JsonObject c = edit ? find("checklists", r.i("id"), r.cli) : new JsonObject();
        if (c == null || (edit && !"P".equals(S(c, "status")))) return err(2, "Checklist não encontrado ou já concluído");
        String per = r.s("periodicidade");
        if (r.s("codigo").isEmpty() || r.s("descricao").isEmpty() || !per.matches("\\d{1,5}")) return err(2, "Preencha os campos obrigatórios");
        Set<Integer> ativos = new LinkedHashSet<>();
        for (String a : r.arr("ativos", "id_ativo")) {
            if (find("ativos", toInt(a), r.cli) == null) return err(2, "Ativo inválido: " + a);
            ativos.add(toInt(a));
        }
        List<String> itens = new ArrayList<>();
        for (String d : r.arr("itens", "descricao")) if (!d.isEmpty()) itens.add(d);
        if (ativos.isEmpty() || itens.isEmpty()) return err(2, "Informe ao menos um ativo e um item");
        JsonObject n = c.deepCopy();
        if (!link(r, n, "id_funcionario", "maodeobras")) return err(2, "Mão de obra inválida");
        String prog = r.dt("dt_programada");
        if (prog != null && pdt(prog) == null) return err(2, "Data programada inválida");
        if (dup("checklists", r.cli, r.s("codigo"), edit ? I(c, "id") : 0, o -> "P".equals(S(o, "status")))) return err(3, "Código já cadastrado");
        put(n, "codigo", r.s("codigo"), "descricao", r.s("descricao"), "periodicidade", Integer.parseInt(per), "dt_programada", prog);
        if (!edit) {
            String ab = r.dt("dt_abertura");
            put(n, "id_cliente", r.cli, "dt_abertura", pdt(ab) == null ? now() : ab, "status", "P", "dt_conclusao", null);
            c = insert("checklists", n);
        } else {
            merge(c, n);
        }
        int id = I(c, "id");
        t("check_ativos").removeIf(o -> I(o, "id_checklist") == id);
        t("check_itens").removeIf(o -> I(o, "id_checklist") == id);
        t("check_respostas").removeIf(o -> I(o, "id_checklist") == id && !ativos.contains(I(o, "id_ativo")));
        for (int a : ativos) child("check_ativos", id, "id_ativo", a);
        for (String d : itens) child("check_itens", id, "descricao", d);
        return edit ? ok("Checklist alterado") : created("Checklist cadastrado", c);
    }

    static void child(String table, int idChecklist, String k, Object v) {
        insert(table, obj("id_checklist", idChecklist, k, v));
    }

    /** The checklist's ASSET rows (id = ativo id) with itens_concluidos = answers stored for it. */
    static JsonObject ativos(Req r) {
        int id = r.i("id_checklist");
        if (find("checklists", id, r.cli) == null) return err(2, "Checklist não encontrado");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject ca : where("check_ativos", o -> I(o, "id_checklist") == id)) {
            JsonObject a = byId("ativos", I(ca, "id_ativo"));
            if (a == null) continue;
            JsonObject x = Cadastros.ativoOut(a);
            x.addProperty("itens_concluidos", answers(id, I(a, "id")).size());
            l.add(x);
        }
        return list(l);
    }

    /** Stores the answers (C/N) of one asset of a pending checklist, replacing earlier ones. */
    static JsonObject send(Req r) {
        JsonObject c = find("checklists", r.i("id_checklist"), r.cli);
        int idc = r.i("id_checklist"), ida = r.i("id_ativo");
        if (c == null || !"P".equals(S(c, "status"))) return err(2, "Checklist não encontrado ou já concluído");
        if (where("check_ativos", o -> I(o, "id_checklist") == idc && I(o, "id_ativo") == ida).isEmpty()) return err(2, "Ativo fora do checklist");
        List<String> ds = r.arr("itens", "descricao"), ss = r.arr("itens", "status");
        if (ds.isEmpty() || ds.size() != ss.size()) return err(2, "Itens incompletos");
        for (String s : ss) if (!s.equals("C") && !s.equals("N")) return err(2, "Responda todos os itens");
        t("check_respostas").removeIf(o -> I(o, "id_checklist") == idc && I(o, "id_ativo") == ida);
        for (int k = 0; k < ds.size(); k++) {
            insert("check_respostas", obj("id_checklist", idc, "id_ativo", ida, "descricao", ds.get(k), "status", ss.get(k)));
        }
        return ok("Itens registrados");
    }

    /** Concludes (status C + dt_conclusao) and creates the next pending checklist for dt_programada. */
    static JsonObject concluir(Req r) {
        JsonObject c = find("checklists", r.i("id"), r.cli);
        if (c == null || !"P".equals(S(c, "status"))) return err(2, "Checklist não encontrado ou já concluído");
        String dc = r.dt("dt_conclusao"), prog = r.dt("dt_programada");
        if ((dc != null && pdt(dc) == null) || (prog != null && pdt(prog) == null)) return err(2, "Data inválida");
        put(c, "status", "C", "dt_conclusao", dc == null ? now() : dc);
        JsonObject n = insert("checklists", obj("id_cliente", r.cli, "codigo", S(c, "codigo"), "descricao", S(c, "descricao"), "periodicidade",
                I(c, "periodicidade"), "id_funcionario", I(c, "id_funcionario"), "dt_abertura", now(), "dt_programada", prog, "status", "P", "dt_conclusao", null));
        for (JsonObject o : where("check_ativos", o -> I(o, "id_checklist") == I(c, "id"))) child("check_ativos", I(n, "id"), "id_ativo", I(o, "id_ativo"));
        for (JsonObject o : where("check_itens", o -> I(o, "id_checklist") == I(c, "id"))) child("check_itens", I(n, "id"), "descricao", S(o, "descricao"));
        return created("Checklist concluído e reprogramado", n);
    }

    // --- reports

    /** {from, to} of dt_inicial 00:00:00 .. dt_final 23:59:59, or null when invalid. */
    static LocalDateTime[] range(Req r) {
        LocalDateTime a = pdt(r.s("dt_inicial")), b = pdt(r.s("dt_final"));
        if (a == null || b == null) return null;
        a = a.toLocalDate().atStartOfDay();
        b = b.toLocalDate().atTime(23, 59, 59);
        return a.isAfter(b) ? null : new LocalDateTime[]{a, b};
    }
    static boolean in(LocalDateTime[] g, String dt) {
        LocalDateTime x = pdt(dt);
        return x != null && !x.isBefore(g[0]) && !x.isAfter(g[1]);
    }

    static JsonObject qtdssos(Req r) {
        LocalDateTime[] g = range(r);
        if (g == null) return err(2, "Período inválido");
        int[] v = new int[5];
        for (JsonObject o : of("oss", r.cli)) {
            boolean ab = in(g, S(o, "dt_abertura"));
            if (ab) v[0]++;
            if (ab && "P".equals(S(o, "situacao"))) v[1]++;
            if (in(g, S(o, "dt_conclusao"))) v[3]++;
            if (in(g, S(o, "dt_programada"))) v[4]++;
        }
        for (JsonObject o : of("sss", r.cli)) if (in(g, S(o, "dt_abertura"))) v[2]++;
        JsonArray a = new JsonArray();
        for (int n : v) a.add(obj("valor", n));
        return res(1, "Consulta realizada", a);
    }

    /** Closed hour rows in the range, filtered by any of id_maodeobra / id_ativo / id_departamento / id_setor. */
    static JsonObject horastrab(Req r) {
        int fm = r.i("id_maodeobra"), fa = r.i("id_ativo"), fd = r.i("id_departamento"), fs = r.i("id_setor");
        LocalDateTime[] g = range(r);
        List<JsonObject> l = new ArrayList<>();
        long total = 0;
        if (g != null) for (JsonObject h : Servicos.byStart(of("horas", r.cli))) {
            JsonObject a = byId("ativos", I(byId("oss", I(h, "id_os")), "id_ativo"));
            if (S(h, "dt_fim") == null || !in(g, S(h, "dt_inicio")) || (fm != 0 && I(h, "id_maodeobra") != fm) || (fa != 0 && I(a, "id") != fa)
                    || (fd != 0 && I(a, "id_departamento") != fd) || (fs != 0 && I(a, "id_setor") != fs)) continue;
            l.add(Servicos.horaOut(h));
            total += Servicos.seconds(h);
        }
        JsonObject o = fm == 0 && fa == 0 && fd == 0 && fs == 0 ? err(3, "Selecione um dos filtros")
                : g == null ? err(2, "Período inválido") : list(l);
        o.addProperty("tempo", Servicos.hms(I(o, "status") == 1 ? total : 0, "%04d"));
        return o;
    }
}
