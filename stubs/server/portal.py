#!/usr/bin/env python3
"""Stand-in for the tax portal, the app-services host, Foursquare and the Dropbox API, for development
and tests on this machine; not the real services.

Start:  python3 stubs/server/portal.py [--port N] [--data path] [--files dir]
        --port 0 (default) picks a free port; once listening, one line "listening on 127.0.0.1:PORT"
        goes to stdout. --data defaults to data.json beside this file (read once; never written back).
        --files is where Dropbox files live, one folder per account (default: a new temp dir).
Paths:  the app rewrites scheme/host/port of every request to http://127.0.0.1:PORT and keeps path and
        query, so requests are dispatched by path alone (ROUTES at the end; repeated slashes collapse,
        so the app's "//json/..." works). The hosts' paths do not clash.
State:  in memory, loaded from the data file: taxpayers, merchants, invoices, draws, venues, app
        properties, Dropbox accounts. Sessions, login attempts and changes last until the server stops.
        Dates in the data file are day offsets from the server's start date.
"""
import argparse, datetime, hashlib, html, json, os, re, secrets, tempfile, threading, time, traceback, unicodedata
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit, quote

MAX_TENTATIVAS = 5          # the app reads any count below 5 as "wrong password"
SESSAO_TTL = 1800           # seconds of inactivity before a portal session ends
EF, FS = "factemipf_JSessionID", "fatsortepf_JSessionID"
PARCEIROS = {"EFPF": ("painelAdquirente.action", EF), "FSPF": ("FatSorte/verMeusCupoes.action", FS)}
SETORES = {"C01": "Manutenção e reparação de veículos automóveis", "C02": "Manutenção e reparação de motociclos",
           "C03": "Alojamento, restauração e similares", "C04": "Cabeleireiros, institutos de beleza",
           "C05": "Saúde", "C06": "Educação", "C07": "Habitação", "C08": "Lares",
           "C09": "Atividades veterinárias", "C10": "Passes mensais", "C99": "Outros"}
TIPOS = {"FT": "Fatura", "FS": "Fatura simplificada", "FR": "Fatura-recibo", "NC": "Nota de crédito",
         "ND": "Nota de débito", "VD": "Venda a dinheiro", "TV": "Talão de venda", "RV": "Recibo de venda"}
ESTADOS = {"R": "Registado", "P": "Pendente", "D": "Divergente"}
ORIGENS = {"E": "Emitente", "A": "Adquirente"}
TAXAS = {0, 400, 500, 600, 900, 1200, 1300, 1600, 1800, 2200, 2300}
TAXA_NORMAL = 2300
# panel boxes in the order the app reads them (9 per year from 2015), with rate base, rate and cap
PAINEL = [("atf-saude", "C05", "Saúde"), ("atf-educacao", "C06", "Educação"), ("atf-habitacoes", "C07", "Habitação"),
          ("atf-lares", "C08", "Lares"), ("atf-automoveis", "C01", "Reparação de automóveis"),
          ("atf-motociclos", "C02", "Reparação de motociclos"), ("atf-restauracao", "C03", "Restauração e alojamento"),
          ("atf-cabeleireiros", "C04", "Cabeleireiros"), ("atf-familia", "C77", "Despesas gerais familiares")]
REGRAS = {"C05": ("setor", 0.15, 100000), "C06": ("setor", 0.30, 80000), "C07": ("total", 0.15, 50200),
          "C08": ("total", 0.25, 40375), "C01": ("iva", 0.15, 25000), "C02": ("iva", 0.15, 25000),
          "C03": ("iva", 0.15, 25000), "C04": ("iva", 0.15, 25000)}
TIPOS_BENEFICIO = {"FT", "FR", "VD", "RV", "FS", "NC"}
NAO_AUTENTICADO = {"success": False, "messages": {"error": ["A sua sessão expirou. Autentique-se novamente."]}}

LOCK = threading.Lock()
S = {}                      # the whole state, see carregar()


# ---------------------------------------------------------------- data

def linha(total, taxa, motivo=None):
    base = int(total * 10000 / (10000 + taxa) + 0.5)
    return {"valorTotal": total, "taxaIva": taxa, "valorBaseTributavel": base, "valorIva": total - base,
            "motivoIsencao": motivo or None}


def carregar(caminho, pasta):
    d = json.load(open(caminho, encoding="utf-8"))
    hoje = datetime.date.today()
    dia = lambda n: (hoje + datetime.timedelta(days=n)).isoformat()
    versao = lambda v: v and {"data": dia(v["dias"]), "hash": v.get("hash", ""), "linhas": [linha(*l) for l in v["linhas"]]}
    S.update(contribuintes={c["nif"]: c for c in d["contribuintes"]},
             comerciantes={m["nif"]: m for m in d["comerciantes"]},
             venues={v["id"]: v for v in d["venues"]}, propriedades=d["propriedades"],
             dropbox={a["token"]: a for a in d["dropbox"]}, pasta=pasta,
             tentativas={}, sessoes={}, tokens={}, client_modified={}, faturas={})
    for f in d["faturas"]:
        setores = S["comerciantes"][f["emitente"]]["setores"]
        S["faturas"][f["id"]] = {
            "id": f["id"], "adquirente": f["adquirente"], "emitente": f["emitente"], "tipo": f["tipo"],
            "numero": f["numero"], "origem": f["origem"], "ambitoProf": f.get("ambitoProf", "A"),
            "setor": f.get("setor") or (setores[0] if len(setores) == 1 else None), "receita": f.get("receita"),
            "comerciante": versao(f.get("comerciante")), "consumidor": versao(f.get("consumidor"))}
    S["proximo_id"] = max(int(i) for i in S["faturas"]) + 1
    S["concursos"] = [dict(c, data=dia(c["dias"])) for c in d["concursos"]]


def nif_valido(n):
    if not re.fullmatch(r"[1-9]\d{8}", n or ""):
        return False
    r = 11 - sum(int(c) * w for c, w in zip(n[:8], range(9, 1, -1))) % 11
    return int(n[8]) == (0 if r >= 10 else r)


def eur(centimos):
    return ("%.2f" % (centimos / 100)).replace(".", ",") + " €"


def data_valida(s):
    try:
        return datetime.date.fromisoformat(s) if re.fullmatch(r"\d{4}-\d\d-\d\d", s or "") else None
    except ValueError:
        return None


# ---------------------------------------------------------------- invoices

def versao(f):
    return f["consumidor"] or f["comerciante"]


def somas(linhas):
    return (sum(l["valorTotal"] for l in linhas), sum(l["valorIva"] for l in linhas),
            sum(l["valorBaseTributavel"] for l in linhas))


def diverge(f):
    a, e = f["consumidor"], f["comerciante"]
    return bool(a and e) and (a["data"] != e["data"] or somas(a["linhas"]) != somas(e["linhas"]))


def estado(f):
    return "D" if diverge(f) else ("R" if f["setor"] else "P")


def taxa_normal(f):
    return sum(l["valorTotal"] for l in versao(f)["linhas"] if l["taxaIva"] == TAXA_NORMAL)


def repartir(f):
    """(value counting for the invoice's sector, value counting as general family expenses), cents."""
    total = somas(versao(f)["linhas"])[0]
    s = f["setor"]
    if s is None:
        return None, None
    if s == "C05":      # 23% lines are health only with a prescription, up to its value
        gerais = taxa_normal(f) - min(f["receita"] or 0, taxa_normal(f))
        return total - gerais, gerais
    if s in ("C06", "C07", "C08"):
        return total, 0
    return (0, total) if s == "C99" else (total, total)


def linha_json(f):
    v, e = versao(f), estado(f)
    total, iva, base = somas(v["linhas"])
    setor_val, gerais = repartir(f)
    emit, adq = S["comerciantes"][f["emitente"]], S["contribuintes"][f["adquirente"]]
    return {"idDocumento": f["id"], "origemRegisto": f["origem"], "origemRegistoDesc": ORIGENS[f["origem"]],
            "nifEmitente": f["emitente"], "nomeEmitente": html.escape(emit["nome"]),
            "nifAdquirente": f["adquirente"], "nomeAdquirente": adq["nome"],
            "tipoDocumento": f["tipo"], "tipoDocumentoDesc": TIPOS[f["tipo"]], "numerodocumento": f["numero"],
            "hashDocumento": v["hash"], "dataEmissaoDocumento": v["data"],
            "valorTotal": total, "valorTotalIva": iva, "valorTotalBaseTributavel": base,
            "estadoBeneficio": e, "estadoBeneficioDesc": ESTADOS[e],
            "actividadeEmitente": f["setor"], "actividadeEmitenteDesc": SETORES.get(f["setor"]),
            "actividadeProf": f["ambitoProf"],
            "comunicacaoComerciante": f["comerciante"] is not None, "comunicacaoConsumidor": f["consumidor"] is not None,
            "valorTotalSetorBeneficio": setor_val, "valorTotalDespesasGerais": gerais,
            "estadoBeneficioEmitente": e if f["comerciante"] else None,
            "estadoBeneficioDescEmitente": ESTADOS[e] if f["comerciante"] else None,
            "existeTaxaNormal": taxa_normal(f) > 0}


def faturas_de(nif):
    fs = [f for f in S["faturas"].values() if f["adquirente"] == nif]
    return sorted(fs, key=lambda f: (versao(f)["data"], f["id"]), reverse=True)


def beneficios(nif, ano):
    """Deduction per panel category for one year, in cents, from the stored invoices."""
    val = dict.fromkeys([c for _, c, _ in PAINEL], 0.0)
    for f in faturas_de(nif):
        if (versao(f)["data"][:4] != str(ano) or estado(f) != "R" or f["tipo"] not in TIPOS_BENEFICIO
                or f["ambitoProf"] not in ("A", "1")):
            continue
        sinal = -1 if f["tipo"] == "NC" else 1
        total, iva, _ = somas(versao(f)["linhas"])
        setor_val, gerais = repartir(f)
        if f["setor"] in REGRAS:
            base, taxa, _ = REGRAS[f["setor"]]
            val[f["setor"]] += sinal * taxa * {"setor": setor_val, "total": total, "iva": iva}[base]
        val["C77"] += sinal * 0.35 * gerais
    tetos = dict({c: r[2] for c, r in REGRAS.items()}, C77=25000)
    return {c: max(0.0, min(v, tetos[c])) for c, v in val.items()}


def ler_versao(form, f_antiga=None):
    """Validates the document fields the app posts; returns (error, version, sector)."""
    data = data_valida(form.get("dataEmissaoDocumento"))
    if data is None:
        return "Data de emissão inválida.", None, None
    if data > datetime.date.today():
        return "A data de emissão não pode ser posterior à data atual.", None, None
    h = form.get("hashDocumento", "")
    h = "" if h == "null" else h.strip()
    if len(h) not in (0, 4):
        return "O código de controlo deve ter 4 carateres.", None, None
    try:
        recebidas = json.loads(form.get("linhasDocumento") or "null")
    except ValueError:
        recebidas = None
    if not isinstance(recebidas, list) or not recebidas:
        return "Indique pelo menos uma linha do documento.", None, None
    linhas = []
    for l in recebidas:
        try:
            t, x = int(l["valorTotal"]), int(l["taxaIva"])
            b, i = int(l.get("valorBaseTributavel", t)), int(l.get("valorIva", 0))
        except (TypeError, ValueError, KeyError, AttributeError):
            t = x = b = i = -1
        if t <= 0 or x not in TAXAS or abs(b + i - t) > 1:
            return "Os valores de uma linha do documento não são válidos.", None, None
        linhas.append({"valorTotal": t, "taxaIva": x, "valorBaseTributavel": b, "valorIva": t - b,
                       "motivoIsencao": l.get("motivoIsencao") or None})
    setor = form.get("ambitoAquisicao") or None
    if setor is not None and setor not in SETORES:
        return "Setor de atividade inválido.", None, None
    return None, {"data": data.isoformat(), "hash": h, "linhas": linhas}, setor


# ---------------------------------------------------------------- responses

def resp(corpo, status=200, tipo="application/json; charset=utf-8", cab=()):
    if not isinstance(corpo, (bytes, str)):
        corpo = json.dumps(corpo, ensure_ascii=False)
    return status, [("Content-Type", tipo)] + list(cab), corpo.encode("utf-8") if isinstance(corpo, str) else corpo


def pagina(titulo, corpo, status=200, cab=()):
    return resp("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>\n%s\n</body></html>"
                % (html.escape(titulo), corpo), status, "text/html; charset=utf-8", cab)


def ok(msg, **extra):
    return resp(dict({"success": True, "messages": {"success": [msg]}}, **extra))


def erro(msg, campo=None):
    """A refusal; a wrong field is also named under "errors", as the portal's forms do."""
    return resp(dict({"success": False, "messages": {"error": [msg]}}, **({"errors": {campo: msg}} if campo else {})))


def redirect_login(parceiro):
    return 302, [("Location", "/jsp/loginRedirectForm.jsp?path=%s&partID=%s" % (quote(PARCEIROS[parceiro][0], ""), parceiro))], b""


def sessao(req, cookie):
    s = S["sessoes"].get(req.cookies.get(cookie))
    if not s or s["cookie"] != cookie or time.time() - s["t"] > SESSAO_TTL:
        return None
    s["t"] = time.time()
    return s["nif"]


def utilizador(nif):
    return '<div class="user-logged-in">(%s) %s</div>' % (nif, html.escape(S["contribuintes"][nif]["nome"]))


# ---------------------------------------------------------------- login (acesso)

def form_login(path, parceiro, aviso=""):
    return pagina("Autenticação", ('<p class="aviso">%s</p>' % aviso if aviso else "") +
                  '<form id="loginForm" method="post" action="/jsp/submissaoFormularioLogin">'
                  '<input type="hidden" name="path" value="%s"><input type="hidden" name="partID" value="%s">'
                  '<label>NIF <input type="text" name="username" value=""></label>'
                  '<label>Senha <input type="password" name="password" value=""></label>'
                  '<button type="submit">Autenticar</button></form>' % (html.escape(path), html.escape(parceiro)))


def login_form(req):
    parceiro = req.q.get("partID", "")
    if parceiro not in PARCEIROS:
        return pagina("Erro", "<p>Parceiro desconhecido.</p>", 400)
    return form_login(req.q.get("path") or PARCEIROS[parceiro][0], parceiro)


def login_submit(req):
    f = req.form
    nif, senha, parceiro = f.get("username", "").strip(), f.get("password", ""), f.get("partID", "")
    path = (f.get("path") or PARCEIROS.get(parceiro, ("",))[0]).lstrip("/")
    if parceiro not in PARCEIROS:
        return pagina("Erro", "<p>Parceiro desconhecido.</p>", 400)
    if not nif or not senha:
        return form_login(path, parceiro, "Preencha o NIF e a senha.")
    bloqueado = "Restam 0 tentativas. O acesso com este NIF está temporariamente bloqueado."
    restam = S["tentativas"].get(nif, MAX_TENTATIVAS)
    if restam <= 0:
        return form_login(path, parceiro, bloqueado)
    c = S["contribuintes"].get(nif)
    if c is None or c["senha"] != senha:
        S["tentativas"][nif] = restam - 1
        # plural even for 1: the app reads the digits just before "tentativas"
        return form_login(path, parceiro, bloqueado if restam - 1 <= 0 else
                          "NIF ou senha incorretos. Restam %d tentativas." % (restam - 1))
    S["tentativas"].pop(nif, None)
    token = secrets.token_hex(16)
    S["tokens"][token] = {"nif": nif, "parceiro": parceiro, "t": time.time()}
    aviso = '<p class="aviso">Senha expirada. Deve alterar a sua senha.</p>' if c.get("senhaExpirada") else ""
    return pagina("Autenticação", aviso +
                  '<form name="loginForwardForm" method="post" action="/%s">'
                  '<input type="hidden" name="userName" value="%s"><input type="hidden" name="partID" value="%s">'
                  '<input type="hidden" name="token" value="%s"><button type="submit">Continuar</button></form>'
                  % (html.escape(path), html.escape(c["nome"]), parceiro, token))


def entrar(req, parceiro):
    """Forward from the login page: a valid one-time token opens a new session of its taxpayer."""
    tk = S["tokens"].pop(req.form.get("token", ""), None) if req.method == "POST" else None
    if tk and tk["parceiro"] == parceiro and time.time() - tk["t"] < 300:
        valor = secrets.token_hex(20)
        S["sessoes"][valor] = {"nif": tk["nif"], "cookie": PARCEIROS[parceiro][1], "t": time.time()}
        return tk["nif"], [("Set-Cookie", "%s=%s; Path=/" % (PARCEIROS[parceiro][1], valor))]
    return sessao(req, PARCEIROS[parceiro][1]), []


def painel(req):
    nif, cab = entrar(req, "EFPF")
    if not nif:
        return redirect_login("EFPF")
    hoje = datetime.date.today().year
    anos = [int(versao(f)["data"][:4]) for f in faturas_de(nif)] + [hoje - 1]
    partes = [utilizador(nif)]
    for ano in range(max(2015, min(anos)), hoje + 1):
        ben = beneficios(nif, ano)
        partes.append('<h2>Dedução à coleta <span class="pyear">%d</span></h2>' % ano)
        for icone, cat, nome in PAINEL:
            partes.append('<div class="benefbox1"><div class="benef-icon %s"></div><div class="benef-label">%s</div>'
                          '<div class="euro-value">%s</div></div>' % (icone, nome, eur(ben[cat])))
    return pagina("e-fatura - Painel do adquirente", "\n".join(partes), cab=cab)


# ---------------------------------------------------------------- invoices (faturas)

def com_sessao(fn):
    def h(req):
        nif = sessao(req, EF)
        return fn(req, nif) if nif else resp(NAO_AUTENTICADO)
    return h


@com_sessao
def listar(req, nif):
    q = req.q
    de, ate = data_valida(q.get("dataInicioFilter")), data_valida(q.get("dataFimFilter"))
    if de is None or ate is None:
        return erro("Indique um período válido (datas no formato aaaa-mm-dd).")
    if de > ate:
        return erro("A data de início não pode ser posterior à data de fim.")
    emit, amb, est = q.get("nifEmitenteFilter") or None, q.get("ambitoAquisicaoFilter") or "TODOS", q.get("estadoDocumentoFilter") or "TODOS"
    linhas = [linha_json(f) for f in faturas_de(nif)
              if de.isoformat() <= versao(f)["data"] <= ate.isoformat() and (emit is None or f["emitente"] == emit)
              and (amb == "TODOS" or f["setor"] == amb) and (est == "TODOS" or estado(f) == est)]
    return resp({"success": True, "numElementos": len(linhas), "linhas": linhas})


@com_sessao
def registar(req, nif):
    form = req.form
    emit, tipo, numero = form.get("nifEmitente", "").strip(), form.get("tipoDocumento", ""), form.get("numeroDocumento", "").strip()
    if not emit:
        return erro("Indique o NIF do emitente.", "nifEmitente")
    if not nif_valido(emit):
        return erro("O NIF do emitente não é válido.", "nifEmitente")
    if emit == nif:
        return erro("O NIF do emitente não pode ser o seu.", "nifEmitente")
    if emit not in S["comerciantes"]:
        return erro("O NIF do emitente não está registado como comerciante.", "nifEmitente")
    if tipo not in TIPOS:
        return erro("Tipo de documento inválido.")
    if not numero or numero == "null":
        return erro("Indique o número do documento.")
    falha, v, setor = ler_versao(form)
    if falha:
        return erro(falha)
    for f in faturas_de(nif):
        if (f["emitente"], f["tipo"], f["numero"]) == (emit, tipo, numero):
            if f["consumidor"]:
                return erro("Para este emitente já foi registado um documento id %s com o mesmo número." % f["id"])
            f["consumidor"], f["setor"] = v, setor or f["setor"]     # the merchant had communicated it
            return ok("Documento registado com sucesso.", idDocumento=f["id"])
    setores = S["comerciantes"][emit]["setores"]
    ident = str(S["proximo_id"])
    S["proximo_id"] += 1
    S["faturas"][ident] = {"id": ident, "adquirente": nif, "emitente": emit, "tipo": tipo, "numero": numero,
                           "origem": "A", "ambitoProf": "A", "receita": None, "comerciante": None, "consumidor": v,
                           "setor": setor or (setores[0] if len(setores) == 1 else None)}
    return ok("Documento registado com sucesso.", idDocumento=ident)


def fatura_do(nif, ident):
    f = S["faturas"].get(ident or "")
    return f if f and f["adquirente"] == nif else None


@com_sessao
def alterar(req, nif):
    f = fatura_do(nif, req.form.get("idDocumento"))
    if f is None:
        return erro("Documento inexistente.")
    falha, v, setor = ler_versao(req.form)
    if falha:
        return erro(falha)
    prof = req.form.get("ambitoActividadeProf", "")
    if prof not in ("", "0", "1", "2"):
        return erro("Âmbito da aquisição inválido.")
    f["consumidor"], f["setor"], f["ambitoProf"] = v, setor or f["setor"], prof or f["ambitoProf"]
    return ok("Documento alterado com sucesso.", idDocumento=f["id"])


@com_sessao
def remover(req, nif):
    f = fatura_do(nif, req.form.get("idDocumento"))
    if f is None:
        return erro("Documento inexistente.")
    if not f["consumidor"]:
        return erro("Só pode remover documentos registados por si.")
    if f["comerciante"]:        # the merchant's communication stays
        f["consumidor"], f["origem"] = None, "E"
    else:
        del S["faturas"][f["id"]]
    return ok("Documento removido com sucesso.")


@com_sessao
def resolver(req, nif):
    f = fatura_do(nif, req.form.get("idDocumento"))
    setor, prof = req.form.get("ambitoAquisicaoPend", ""), req.form.get("ambitoActividadeProfPend")
    if f is None:
        return erro("Documento inexistente.")
    if setor not in SETORES:
        return erro("Setor de atividade inválido.")
    if prof not in (None, "0", "1", "2"):
        return erro("Âmbito da aquisição inválido.")
    if diverge(f):
        return erro("O documento está divergente: corrija primeiro os valores.")
    f["setor"], f["ambitoProf"] = setor, prof or f["ambitoProf"]
    return ok("Pendência resolvida com sucesso.")


@com_sessao
def receita(req, nif):
    f = fatura_do(nif, req.form.get("idDocumento"))
    if f is None:
        return erro("Documento inexistente.")
    if req.form.get("tipoService") != "GUARDAR":
        return erro("Operação inválida.")
    if f["setor"] != "C05" or taxa_normal(f) == 0:
        return erro("O documento não tem despesas de saúde à taxa normal de IVA.")
    valor = req.form.get("valorReceita", "")
    if not valor.isdigit() or int(valor) > taxa_normal(f):
        return erro("O valor da receita não pode ser superior a %s." % eur(taxa_normal(f)))
    f["receita"] = int(valor)
    return ok("Receita guardada com sucesso.")


@com_sessao
def saude(req, nif):
    linhas = [linha_json(f) for f in faturas_de(nif)
              if f["setor"] == "C05" and taxa_normal(f) > 0 and f["receita"] is None and estado(f) == "R"]
    return resp({"success": True, "numElementos": len(linhas), "linhas": linhas})


def detalhe(req):
    nif = sessao(req, EF)
    if not nif:
        return redirect_login("EFPF")
    f = fatura_do(nif, req.q.get("idDocumento"))
    if f is None:
        msg = {"success": False, "messages": {"error": ["Documento inexistente."]}}
        return pagina("Detalhe do documento", utilizador(nif) + "<script>Opensoft.messages.showMessages(%s);</script>"
                      % json.dumps(msg, ensure_ascii=False))
    v, emit = versao(f), S["comerciantes"][f["emitente"]]
    t, i, b = somas(v["linhas"])
    partes = [utilizador(nif), '<table class="documento">'] + ["<tr><th>%s</th><td>%s</td></tr>" % (k, html.escape(str(x))) for k, x in (
        ("Emitente", "%s - %s" % (f["emitente"], emit["nome"])), ("Tipo", TIPOS[f["tipo"]]), ("Número", f["numero"]),
        ("Data de emissão", v["data"]), ("Total", eur(t)), ("Base tributável", eur(b)), ("IVA", eur(i)),
        ("Estado", ESTADOS[estado(f)]))] + ["</table>"]
    script = ["var dadosLinhasDocumento = %s;" % json.dumps(
        [dict(l, motivoIsencaoDesc=None) for l in v["linhas"]], separators=(",", ":"))]
    if diverge(f):
        a, e = f["consumidor"], f["comerciante"]
        (ta, ia, ba), (te, ie, be) = somas(a["linhas"]), somas(e["linhas"])
        campos = [("dataEmissao", "Data de emissão", a["data"], e["data"]), ("hash", "Código de controlo", a["hash"], e["hash"]),
                  ("total", "Total", eur(ta), eur(te)), ("base", "Base tributável", eur(ba), eur(be)), ("iva", "IVA", eur(ia), eur(ie))]
        partes.append('<table class="divergencia"><tr><th></th><th>Registado por si</th><th>Comunicado pelo emitente</th></tr>' +
                      "".join('<tr><th>%s</th><td id="%sAdquirenteDivergente">%s</td><td id="%sEmitenteDivergente">%s</td></tr>'
                              % (nome, k, html.escape(x), k, html.escape(y)) for k, nome, x, y in campos) + "</table>")
        errados = {k + lado + "Divergente": nome + " divergente" for k, nome, x, y in campos if x != y for lado in ("Adquirente", "Emitente")}
        msg = {"success": False, "errors": errados,
               "messages": {"error": ["Os valores registados por si divergem dos comunicados pelo emitente."]}}
        script.append("Opensoft.messages.showMessages(%s);" % json.dumps(msg, ensure_ascii=False))
    partes.append("<script>\n%s\n</script>" % "\n".join(script))
    return pagina("Detalhe do documento", "\n".join(partes))


# ---------------------------------------------------------------- Fatura da Sorte

def concurso_json(c, nif):
    gama = c["cupoes"].get(nif)
    venc = c["cupoesVencedores"]
    return {"numConcurso": c["numConcurso"], "dataRealizacao": c["data"], "tipoConcurso": c["tipoConcurso"],
            "tipoConcursoDesc": c["tipoConcursoDesc"], "criacaoCupoesConcluida": c["criacaoCupoesConcluida"],
            "totalCupoesConcurso": c["totalCupoesConcurso"], "numCupaoVencedor": venc,
            "minhaGamaCupoes": ["%010d - %010d" % tuple(gama)] if gama else [],
            "totalMeusCupoesConcurso": gama[1] - gama[0] + 1 if gama else 0,
            "vencedor": bool(gama) and any(gama[0] <= int(n) <= gama[1] for n in venc)}


def fatsorte(req):
    nif, cab = entrar(req, "FSPF")
    if not nif:
        return redirect_login("FSPF")
    linhas = "".join("<tr><td>%s</td><td>%d</td><td>%s</td></tr>" % (c["dataRealizacao"], c["totalMeusCupoesConcurso"],
                     ", ".join(c["minhaGamaCupoes"])) for c in map(lambda c: concurso_json(c, nif), S["concursos"]))
    return pagina("Fatura da Sorte - Os meus cupões", utilizador(nif) + '<table class="cupoes">%s</table>' % linhas, cab=cab)


def concursos(req):
    nif = sessao(req, FS)
    if not nif:
        return resp(NAO_AUTENTICADO)
    de, ate = req.q.get("dataInicioFilter") or "0000-00-00", req.q.get("dataFimFilter") or "9999-99-99"
    linhas = [concurso_json(c, nif) for c in sorted(S["concursos"], key=lambda c: c["data"]) if de <= c["data"] <= ate]
    return resp({"success": True, "numElementos": len(linhas), "linhas": linhas})


# ---------------------------------------------------------------- app services, Foursquare

def propriedades(req):
    props = S["propriedades"].get(req.q.get("app"), {})
    return resp({"c": [{"n": k, "v": v} for k, v in props.items()]})


def servicos(req):
    tipo, acao, m = req.q.get("type"), req.q.get("action"), S["comerciantes"]
    if (tipo, acao) == ("cae", "pending-nifs"):
        return resp({"nifs": [n for n, c in m.items() if not c.get("cae")]})
    try:
        corpo = json.loads(req.body or b"null")
    except ValueError:
        corpo = None
    if (tipo, acao) == ("cae", "get") and isinstance(corpo, dict) and isinstance(corpo.get("items"), list):
        return resp({n: m[n]["cae"] for n in corpo["items"] if isinstance(n, str) and n in m and m[n].get("cae")})
    if (tipo, acao) == ("venues", "get") and isinstance(corpo, dict) and isinstance(corpo.get("nifrefs"), list):
        lista = []
        for n in filter(lambda n: isinstance(n, str), corpo["nifrefs"]):
            v = S["venues"].get(m.get(n, {}).get("venue"))
            if v:
                lista.append({"nif": n, "id": v["id"], "catid": v["categoria"]["id"], "name": v["name"],
                              "address": v["address"], "location": "%s,%s" % (v["lat"], v["lng"]),
                              "webpage": v.get("url", ""), "postalcode": v["postalCode"], "country": v["country"],
                              "city": v["city"], "reference": v["categoria"]["prefix"], "reported": m[n].get("reportado", 0)})
        return resp(lista or {})
    return resp({"error": "unknown type/action or bad body"}, 400)


def sem_acentos(s):
    return "".join(c for c in unicodedata.normalize("NFKD", s.lower()) if not unicodedata.combining(c))


def foursquare(req):
    q = req.q
    falha = lambda tipo, det: resp({"meta": {"code": 400, "errorType": tipo, "errorDetail": det}, "response": {}}, 400)
    if not q.get("client_id") or not q.get("client_secret"):
        return falha("invalid_auth", "Missing access credentials.")
    perto = sem_acentos(q.get("near", "").strip())
    if not perto:
        return falha("param_error", "Must provide parameters (ll and radius) or (sw and ne) or (near and radius)")
    cidades = {sem_acentos(v["city"]) for v in S["venues"].values()}
    cidade = next((c for c in cidades if c in perto or perto in c), None)
    if cidade is None:
        return falha("failed_geocode", "Couldn't geocode param near: " + q["near"])
    termos = [t for t in re.split(r"[,\s]+", sem_acentos(q.get("query", ""))) if len(t) > 1]
    achados = []
    for v in S["venues"].values():
        conta = sum(t in sem_acentos(v["name"]) for t in termos)
        if sem_acentos(v["city"]) == cidade and (conta or not termos):
            achados.append((-conta, v["name"], v))
    venues = [{"id": v["id"], "name": v["name"], **({"url": v["url"]} if v.get("url") else {}),
               "location": {"address": v["address"], "postalCode": v["postalCode"], "city": v["city"],
                            "country": v["country"], "cc": "PT", "lat": v["lat"], "lng": v["lng"]},
               "categories": [{"id": v["categoria"]["id"], "name": v["categoria"]["name"], "primary": True,
                               "icon": {"prefix": v["categoria"]["prefix"], "suffix": v["categoria"]["suffix"]}}]}
              for _, _, v in sorted(achados, key=lambda a: a[:2])]
    return resp({"meta": {"code": 200, "requestId": secrets.token_hex(12)}, "response": {"venues": venues}})


# ---------------------------------------------------------------- Dropbox API v2

def dbx_conta(req):
    h = req.headers.get("Authorization", "")
    return S["dropbox"].get(h[7:].strip()) if h.startswith("Bearer ") else None


def dbx_erro(resumo, erro_, status=409):
    return resp({"error_summary": resumo, "error": erro_}, status)


def dbx_raiz(conta):
    raiz = os.path.join(S["pasta"], conta["account_id"].replace(":", "_"))
    os.makedirs(raiz, exist_ok=True)
    return raiz


def dbx_caminho(conta, p):
    """Local file for a Dropbox path ("" is the root), or None when the path is malformed."""
    if not isinstance(p, str) or (p and not p.startswith("/")) or p.endswith("/") or ".." in p.split("/"):
        return None
    return os.path.join(dbx_raiz(conta), *[x for x in p.split("/") if x])


def dbx_meta(conta, local, tag=False):
    rel = "/" + os.path.relpath(local, dbx_raiz(conta)).replace(os.sep, "/")
    st = os.stat(local)
    quando = lambda t: datetime.datetime.fromtimestamp(t, datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")
    m = {"name": os.path.basename(local), "id": "id:" + hashlib.sha1(rel.lower().encode()).hexdigest()[:22],
         "path_lower": rel.lower(), "path_display": rel}
    if os.path.isdir(local):
        return dict({".tag": "folder"}, **m)
    blocos = b""
    with open(local, "rb") as fh:
        while bloco := fh.read(4 * 1024 * 1024):
            blocos += hashlib.sha256(bloco).digest()
    m.update(client_modified=S["client_modified"].get(local, quando(st.st_mtime)), server_modified=quando(st.st_mtime),
             rev="%015x" % st.st_mtime_ns, size=st.st_size, is_downloadable=True,
             content_hash=hashlib.sha256(blocos).hexdigest())
    return dict({".tag": "file"}, **m) if tag else m


def dropbox(fn):
    def h(req):
        conta = dbx_conta(req)
        if conta is None:
            return dbx_erro("invalid_access_token/..", {".tag": "invalid_access_token"}, 401)
        try:
            arg = json.loads(req.headers.get("Dropbox-API-Arg") or req.body or b"null")
        except ValueError:
            return resp("Error in call to API function: request body/argument could not be decoded as JSON",
                        400, "text/plain; charset=utf-8")
        return fn(req, conta, arg)
    return h


@dropbox
def dbx_conta_atual(req, conta, arg):
    nome = "%s %s" % (conta["nome"], conta["apelido"])
    return resp({"account_id": conta["account_id"], "email": conta["email"], "email_verified": True, "disabled": False,
                 "name": {"given_name": conta["nome"], "surname": conta["apelido"], "familiar_name": conta["nome"],
                          "display_name": nome, "abbreviated_name": conta["nome"][0] + conta["apelido"][0]},
                 "locale": conta["locale"], "country": conta["pais"], "is_paired": False,
                 "referral_link": "https://db.tt/" + conta["account_id"][5:15], "account_type": {".tag": "basic"},
                 "root_info": {".tag": "user", "root_namespace_id": conta["namespace"], "home_namespace_id": conta["namespace"]}})


@dropbox
def dbx_listar(req, conta, arg):
    arg = arg or {}
    p = arg.get("path")
    local = dbx_caminho(conta, p)
    if local is None:
        return dbx_erro("path/malformed_path/..", {".tag": "path", "path": {".tag": "malformed_path"}})
    if not os.path.exists(local):
        return dbx_erro("path/not_found/..", {".tag": "path", "path": {".tag": "not_found"}})
    if not os.path.isdir(local):
        return dbx_erro("path/not_folder/..", {".tag": "path", "path": {".tag": "not_folder"}})
    if arg.get("recursive"):
        nomes = [os.path.join(d, n) for d, ds, fs in os.walk(local) for n in sorted(ds) + sorted(fs)]
    else:
        nomes = [os.path.join(local, n) for n in sorted(os.listdir(local))]
    return resp({"entries": [dbx_meta(conta, n, True) for n in nomes], "has_more": False,
                 "cursor": secrets.token_urlsafe(24)})


@dropbox
def dbx_enviar(req, conta, arg):
    arg = arg or {}
    local = dbx_caminho(conta, arg.get("path"))
    if not local or local == dbx_raiz(conta):
        return dbx_erro("path/malformed_path/..", {".tag": "path", "reason": {".tag": "malformed_path"},
                                                    "upload_session_id": secrets.token_hex(8)})
    modo = arg.get("mode", "add")
    modo = modo if isinstance(modo, dict) else {".tag": modo}
    conflito = os.path.isdir(local) or (os.path.exists(local) and (
        modo[".tag"] == "add" and open(local, "rb").read() != req.body or
        modo[".tag"] == "update" and dbx_meta(conta, local)["rev"] != modo.get("update")))
    if conflito and arg.get("autorename") and modo[".tag"] == "add":
        raiz, ext = os.path.splitext(local)
        n = 1
        while os.path.exists("%s (%d)%s" % (raiz, n, ext)):
            n += 1
        local, conflito = "%s (%d)%s" % (raiz, n, ext), False
    if conflito:
        tag = "folder" if os.path.isdir(local) else "file"
        return dbx_erro("path/conflict/%s/.." % tag, {".tag": "path", "reason": {".tag": "conflict", "conflict": {".tag": tag}},
                                                      "upload_session_id": secrets.token_hex(8)})
    os.makedirs(os.path.dirname(local), exist_ok=True)
    with open(local, "wb") as fh:
        fh.write(req.body)
    if arg.get("client_modified"):
        S["client_modified"][local] = arg["client_modified"]
    return resp(dbx_meta(conta, local))


@dropbox
def dbx_baixar(req, conta, arg):
    local = dbx_caminho(conta, (arg or {}).get("path"))
    if local is None:
        return dbx_erro("path/malformed_path/..", {".tag": "path", "path": {".tag": "malformed_path"}})
    if not os.path.exists(local):
        return dbx_erro("path/not_found/..", {".tag": "path", "path": {".tag": "not_found"}})
    if os.path.isdir(local):
        return dbx_erro("path/not_file/..", {".tag": "path", "path": {".tag": "not_file"}})
    with open(local, "rb") as fh:
        return resp(fh.read(), 200, "application/octet-stream", [("dropbox-api-result", json.dumps(dbx_meta(conta, local)))])


# ---------------------------------------------------------------- HTTP

ROUTES = {  # path: (handler, methods)
    "/jsp/loginRedirectForm.jsp": (login_form, "GET"),
    "/jsp/submissaoFormularioLogin": (login_submit, "POST"),
    "/painelAdquirente.action": (painel, "GET POST"),
    "/json/obterDocumentosAdquirente.action": (listar, "GET POST"),
    "/json/registarDocumentoAdquirente.action": (registar, "POST"),
    "/json/alterarDocumentoAdquirente.action": (alterar, "POST"),
    "/json/removerDocumentoAdquirente.action": (remover, "POST"),
    "/json/resolverPendenciaAdquirente.action": (resolver, "POST"),
    "/json/receitasAdquirente.action": (receita, "POST"),
    "/json/associarListaPossiveisReceitasForm.action": (saude, "GET POST"),
    "/detalheDocumentoAdquirente.action": (detalhe, "GET"),
    "/FatSorte/verMeusCupoes.action": (fatsorte, "GET POST"),
    "/FatSorte/json/obterConcursos.action": (concursos, "GET POST"),
    "/cstore/": (propriedades, "GET POST"),
    "/efatura/": (servicos, "GET POST"),
    "/v2/venues/search": (foursquare, "GET"),
    "/2/users/get_current_account": (dbx_conta_atual, "POST"),
    "/2/files/list_folder": (dbx_listar, "POST"),
    "/2/files/upload": (dbx_enviar, "POST"),
    "/2/files/download": (dbx_baixar, "POST"),
}


class Pedido:
    def __init__(self, h, method):
        partes = urlsplit(h.path)
        self.method, self.headers = method, h.headers
        self.path = re.sub("/+", "/", partes.path)
        self.q = {k: v[0] for k, v in parse_qs(partes.query, keep_blank_values=True).items()}
        if "chunked" in h.headers.get("Transfer-Encoding", "").lower():
            corpo = b""
            while (n := int(h.rfile.readline().split(b";")[0].strip() or b"0", 16)) > 0:
                corpo += h.rfile.read(n)
                h.rfile.readline()
            while h.rfile.readline().strip():
                pass
        else:
            corpo = h.rfile.read(int(h.headers.get("Content-Length") or 0))
        self.body = corpo
        self.form = {}
        if "application/x-www-form-urlencoded" in h.headers.get("Content-Type", ""):
            self.form = {k: v[0] for k, v in parse_qs(corpo.decode("utf-8", "replace"), keep_blank_values=True).items()}
        self.cookies = dict(c.strip().split("=", 1) for c in h.headers.get("Cookie", "").split(";") if "=" in c)


class Handler(BaseHTTPRequestHandler):
    def tratar(self, method):
        req = Pedido(self, method)
        fn, metodos = ROUTES.get(req.path, (None, ""))
        if fn is None:
            status, cab, corpo = resp("Not found", 404, "text/plain; charset=utf-8")
        elif method not in metodos.split():
            status, cab, corpo = resp("Method not allowed", 405, "text/plain; charset=utf-8")
        else:
            try:
                with LOCK:
                    status, cab, corpo = fn(req)
            except Exception:
                traceback.print_exc()
                status, cab, corpo = resp("Internal server error", 500, "text/plain; charset=utf-8")
        self.send_response(status)
        for k, v in cab:
            if k != "Content-Length":
                self.send_header(k, v)
        self.send_header("Content-Length", str(len(corpo)))
        self.end_headers()
        self.wfile.write(corpo)

    def do_GET(self):
        self.tratar("GET")

    def do_POST(self):
        self.tratar("POST")


def main():
    ap = argparse.ArgumentParser(description="Stand-in servers for the app, on 127.0.0.1 only.")
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    ap.add_argument("--files", default=None)
    a = ap.parse_args()
    carregar(a.data, a.files or tempfile.mkdtemp(prefix="portal-dropbox-"))
    servidor = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    servidor.daemon_threads = True
    print("listening on 127.0.0.1:%d" % servidor.server_address[1], flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
