// Page de Sweepwise : appelle le pont natif (window.SweepwiseNatif) et dessine ses réponses.
'use strict';
var attentes = {}, suivant = 1, etatCourant = {}, achatCourant = {}, resultats = null, applis = [], pieces = [];
var $ = function (id) { return document.getElementById(id); };

function appel(quoi, args) {
  return new Promise(function (ok) {
    var id = suivant++;
    attentes[id] = ok;
    window.SweepwiseNatif.appel(id, quoi, JSON.stringify(args || {}));
  });
}
window.__retour = function (id, texte) {
  var ok = attentes[id];
  delete attentes[id];
  var r = JSON.parse(texte);
  if (r && r.erreur) message('Erreur : ' + r.erreur);
  else if (r && r.ok === false) message("Rien n'a pu s'ouvrir ou l'action a été annulée.");
  if (ok) ok(r);
};
window.__progres = function (id, fait, total, quoi) {
  $('progres').textContent = quoi === 'lecture' ? 'Lecture des médias…' : 'Doublons : ' + fait + ' / ' + total;
};
window.retourArriere = function () {
  if (!$('accueil').hidden) return false;
  montrer('accueil');
  return true;
};
window.auRetour = function () { rafraichir(); };

function message(t) {
  var m = $('message');
  m.textContent = t; m.hidden = false;
  clearTimeout(message.minuteur);
  message.minuteur = setTimeout(function () { m.hidden = true; }, 4000);
}
function taille(o) {
  var u = ['o', 'Ko', 'Mo', 'Go', 'To'], i = 0;
  while (o >= 1024 && i < u.length - 1) { o /= 1024; i++; }
  return (i ? o.toFixed(1) : o) + ' ' + u[i];
}
function jour(ms) { return ms ? new Date(ms).toLocaleDateString('fr-FR') : ''; }
function el(tag, texte) { var e = document.createElement(tag); if (texte != null) e.textContent = texte; return e; }
function bouton(texte, action) { var b = el('button', texte); b.onclick = action; return b; }
function montrer(ecran) {
  document.querySelectorAll('.ecran').forEach(function (s) { s.hidden = s.id !== ecran; });
  if (ecran === 'corbeille') chargerCorbeille();
  if (ecran === 'applis') chargerApplis();
  if (ecran === 'achat') dessinerAchat();
}

// ===== Accueil =====
function rafraichir() {
  appel('etat').then(dessinerEtat);
  appel('achat').then(function (r) { achatCourant = r || {}; dessinerAchat(); });
}
function dessinerEtat(e) {
  if (!e || e.erreur) return;
  etatCourant = e;
  $('appareil').textContent = e.modele + ' · Android ' + e.android + ' · correctif ' + e.patch + ' · Sweepwise ' + e.version;
  var occupe = e.total - e.libre;
  $('occupe').style.width = (e.total ? 100 * occupe / e.total : 0) + '%';
  $('stockage').textContent = taille(occupe) + ' utilisés, ' + taille(e.libre) + ' libres sur ' + taille(e.total);
  var m = $('medias');
  m.textContent = e.medias ? 'Accès aux médias : complet.'
    : e.partiel ? 'Accès aux médias : partiel, seule une sélection de photos est partagée. '
    : 'Accès aux médias : aucun. ';
  if (!e.medias) m.appendChild(bouton("Autoriser l'accès", function () { appel('demanderMedias').then(dessinerEtat); }));
  var u = $('usage');
  u.textContent = e.usage ? "Accès à l'utilisation : accordé." : "Accès à l'utilisation : non accordé. ";
  if (!e.usage) u.appendChild(bouton('Ouvrir le réglage', function () { appel('ouvrir', { quoi: 'usage' }); }));
}
document.querySelectorAll('[data-ouvrir]').forEach(function (b) {
  b.onclick = function () { appel('ouvrir', { quoi: b.dataset.ouvrir }); };
});
document.querySelectorAll('[data-ecran]').forEach(function (b) {
  b.onclick = function () { montrer(b.dataset.ecran); };
});

// ===== Analyse =====
var titres = { gros: 'Gros fichiers', captures: "Captures et enregistrements d'écran", whatsapp: 'Médias de messagerie', videos: 'Vidéos', doublons: 'Doublons' };
function ligneFichier(f, coche, expire) {
  var d = el('label'); d.className = 'fichier';
  var c = el('input'); c.type = 'checkbox'; c.checked = coche; c.value = f.uri;
  var img = el('img'); img.src = '/vignette?u=' + encodeURIComponent(f.uri); img.alt = '';
  var t = el('div', f.nom + ' — ' + (f.dossier || '') + ' — ' + taille(f.taille) + ' — '
    + (expire ? 'expire le ' + jour(f.expire) : jour(f.date)));
  d.append(c, img, t, bouton('Voir', function (ev) { ev.preventDefault(); appel('voirFichier', { uri: f.uri, mime: f.mime }); }));
  return d;
}
$('lancer').onclick = function () {
  $('progres').textContent = 'Lecture des médias…';
  appel('analyserFichiers', { min: Math.round(Number($('min').value || 20) * 1024 * 1024) }).then(function (r) {
    $('progres').textContent = '';
    if (r && !r.erreur) { resultats = r; dessinerResultats(); }
  });
};
function dessinerResultats() {
  var t = resultats.totaux;
  $('totaux').textContent = 'Photos : ' + t.photos.n + ' (' + taille(t.photos.taille) + ') · Sons : ' + t.sons.n
    + ' (' + taille(t.sons.taille) + ') · Vidéos : ' + t.videos.n + ' (' + taille(t.videos.taille) + ')';
  var l = $('listes'); l.innerHTML = '';
  Object.keys(titres).forEach(function (cle) {
    l.appendChild(el('h3', titres[cle] + ' (' + resultats[cle].length + ')'));
    resultats[cle].forEach(function (x) {
      if (cle !== 'doublons') { l.appendChild(ligneFichier(x, false)); return; }
      var g = el('div'); g.className = 'groupe';
      x.forEach(function (f, i) { g.appendChild(ligneFichier(f, i > 0)); });
      l.appendChild(g);
    });
  });
}
function cochees(zone) {
  return Array.prototype.map.call($(zone).querySelectorAll('input:checked'), function (c) { return c.value; });
}
function nettoyer(mode) {
  var uris = cochees('listes');
  if (!uris.length) return message('Aucun fichier coché.');
  appel('achat').then(function (a) {
    achatCourant = a || {};
    if (!achatCourant.debloque) return montrer('achat');
    appel('corbeille', { uris: uris, mode: mode }).then(function (r) {
      if (!r || !r.ok) return;
      Object.keys(titres).forEach(function (cle) {
        if (cle === 'doublons') {
          resultats.doublons = resultats.doublons.map(function (g) {
            return g.filter(function (f) { return uris.indexOf(f.uri) < 0; });
          }).filter(function (g) { return g.length > 1; });
        } else resultats[cle] = resultats[cle].filter(function (f) { return uris.indexOf(f.uri) < 0; });
      });
      dessinerResultats();
    });
  });
}
$('jeter').onclick = function () { nettoyer('corbeille'); };
$('supprimer').onclick = function () { nettoyer('supprimer'); };

// ===== Corbeille =====
function chargerCorbeille() {
  appel('listeCorbeille').then(function (r) {
    var z = $('jetes'); z.innerHTML = '';
    if (!r || r.erreur) return;
    if (!r.length) z.textContent = 'La corbeille est vide.';
    r.forEach(function (f) { z.appendChild(ligneFichier(f, false, true)); });
  });
}
function corbeille(mode) {
  var uris = cochees('jetes');
  if (!uris.length) return message('Aucun fichier coché.');
  appel('corbeille', { uris: uris, mode: mode }).then(function (r) { if (r && r.ok) chargerCorbeille(); });
}
$('restaurer').onclick = function () { corbeille('restaurer'); };
$('effacer').onclick = function () { corbeille('supprimer'); };

// ===== Applis =====
function chargerApplis() {
  appel('applis').then(function (r) { if (r && !r.erreur) { applis = r; dessinerApplis(); } });
}
function dessinerApplis() {
  var cle = $('tri').value, z = $('liste-applis'); z.innerHTML = '';
  applis.sort(function (a, b) {
    return cle === 'taille' ? (b.taille || 0) - (a.taille || 0) : (a.utilisee || 0) - (b.utilisee || 0);
  });
  applis.forEach(function (a) {
    var d = el('div'); d.className = 'appli';
    var img = el('img'); if (a.icone) img.src = a.icone; img.alt = '';
    var t = el('div', a.nom + ' ' + (a.version || '') + (a.systeme ? ' · système' : '')
      + (a.source ? ' · source ' + a.source : '')
      + (a.taille != null ? ' · ' + taille(a.taille) + ', cache ' + taille(a.cache || 0) : '')
      + (a.utilisee != null ? ' · utilisée le ' + (a.utilisee ? jour(a.utilisee) : 'jamais')
        : " · dernière utilisation : accès à l'utilisation requis"));
    d.append(img, t,
      bouton('Désinstaller', function () {
        appel('desinstaller', { paquet: a.paquet }).then(function (r) {
          if (r && r.ok) { applis = applis.filter(function (x) { return x !== a; }); dessinerApplis(); }
        });
      }),
      bouton('Play', function () { appel('ouvrir', { quoi: 'playstore', paquet: a.paquet }); }),
      bouton('Réglages', function () { appel('ouvrir', { quoi: 'reglagesAppli', paquet: a.paquet }); }));
    z.appendChild(d);
  });
}
$('tri').onchange = dessinerApplis;

// ===== Achat =====
function dessinerAchat() {
  var p = $('panneau'), a = achatCourant; p.innerHTML = '';
  if (a.debloque) { p.textContent = 'Le nettoyage est débloqué. Merci !'; return; }
  if (a.dispo === false) { p.textContent = 'Achat indisponible pour le moment.'; return; }
  p.appendChild(el('p', 'Débloquez la mise à la corbeille et la suppression' + (a.prix ? ' pour ' + a.prix : '') + '.'));
  p.appendChild(bouton('Acheter', function () {
    appel('acheter').then(function (r) {
      if (!r) return;
      if (r.ok) message('Achat réussi, le nettoyage est débloqué.');
      else if (r.attente) message("Achat en attente : il sera débloqué une fois le paiement validé.");
      else if (r.annule) message('Achat annulé.');
      if ('debloque' in r) { achatCourant.debloque = r.debloque; dessinerAchat(); }
    });
  }));
}

// ===== Contact =====
$('joindre').onclick = function () {
  appel('choisirPieces').then(function (r) {
    if (!r || r.erreur) return;
    pieces = pieces.concat(r);
    var l = $('pieces'); l.innerHTML = '';
    pieces.forEach(function (f) { l.appendChild(el('li', f.nom + ' (' + taille(f.taille) + ')')); });
  });
};
$('envoyer').onclick = function () {
  appel('envoyerMail', { sujet: $('sujet').value, texte: $('texte').value, pieces: pieces.map(function (f) { return f.uri; }) });
};
$('copier').onclick = function () {
  var e = etatCourant;
  appel('copier', { texte: 'Sweepwise ' + e.version + ' · ' + e.modele + ' · Android ' + e.android + ' (SDK ' + e.sdk + ') · correctif ' + e.patch })
    .then(function (r) { if (r && r.ok) message('Infos copiées.'); });
};
$('site').onclick = function () { appel('ouvrir', { quoi: 'lien', url: 'https://editeur.example/' }); };

rafraichir();
