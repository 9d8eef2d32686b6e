/*
 * Capture script that ProductBrowserPlugin runs in a product page. It reads the page's schema.org
 * Product data from its JSON-LD blocks and returns JSON.stringify of one of:
 * {producten: [product]}, {code: "SELECTION_REQUIRED", error, choices: [{key, label}]},
 * {code: "COOKIE_HANDLED"}, {code: "INTERACTION_REQUIRED", error} or {error}.
 * `choice` is a key from an earlier SELECTION_REQUIRED answer; `automatic` is true for the
 * invisible capture, which alone may press a cookie prompt's button, once, until
 * `cookieAttempted` is true. The plugin replaces the final "()" to pass the arguments.
 */
(function (choice, automatic, cookieAttempted) {
  var page = location.href;

  function types(node) {
    return [].concat(node['@type'] || []);
  }

  function product(node, group) {
    var offer = [].concat(node.offers || (group && group.offers) || [])[0] || {};
    var link = page;
    try { if (node.url) link = new URL(node.url, page).href; } catch (ignored) {}
    return {
      naam: String(node.name || (group && group.name) || ''),
      prijs: offer.price == null ? null : Number(offer.price),
      valuta: offer.priceCurrency || null,
      link: link
    };
  }

  var candidates = [];
  function visit(node, group) {
    if (!node || typeof node !== 'object') return;
    if (Array.isArray(node)) { node.forEach(function (item) { visit(item, group); }); return; }
    if (node['@graph']) visit(node['@graph']);
    if (types(node).indexOf('ProductGroup') >= 0) visit(node.hasVariant, node);
    else if (types(node).indexOf('Product') >= 0) candidates.push(product(node, group));
  }
  document.querySelectorAll('script[type="application/ld+json"]').forEach(function (script) {
    try { visit(JSON.parse(script.textContent)); } catch (ignored) {}
  });

  // The key is the candidate's index and a hash of its data, so that a key from a page that has
  // changed since no longer matches.
  function key(candidate, index) {
    var text = JSON.stringify(candidate), hash = 0x811c9dc5;
    for (var i = 0; i < text.length; i++) hash = Math.imul(hash ^ text.charCodeAt(i), 0x01000193);
    return index + ':' + (hash >>> 0).toString(16);
  }

  if (choice) {
    var picked = candidates.filter(function (candidate, index) { return key(candidate, index) === choice; });
    if (picked.length === 1) return JSON.stringify({ producten: picked });
    return JSON.stringify({ error: 'De pagina is veranderd. Kies het product opnieuw.' });
  }
  if (candidates.length === 1) return JSON.stringify({ producten: candidates });
  if (candidates.length > 1) {
    return JSON.stringify({
      code: 'SELECTION_REQUIRED',
      error: 'Kies één product of uitvoering.',
      choices: candidates.slice(0, 40).map(function (candidate, index) {
        var price = candidate.prijs == null ? '' : ' – ' + candidate.prijs + ' ' + (candidate.valuta || '');
        return { key: key(candidate, index), label: (candidate.naam + price).trim().slice(0, 500) };
      })
    });
  }

  // No product: a cookie or consent prompt, a visible element so named with a refuse or accept
  // button, may be hiding the page's data.
  var refuse = null, accept = null;
  document.querySelectorAll('div, section, aside, form, dialog').forEach(function (element) {
    var name = element.id + ' ' + element.className + ' ' + (element.getAttribute('aria-label') || '');
    if (refuse || accept || !/cookie|consent|gdpr/i.test(name) || element.closest('[hidden]')
        || getComputedStyle(element).display === 'none') return;
    element.querySelectorAll('button, a, [role="button"], input[type="button"], input[type="submit"]').forEach(function (button) {
      var text = button.textContent + ' ' + (button.value || '') + ' ' + (button.getAttribute('aria-label') || '');
      if (!refuse && /weiger|afwijz|reject|decline|deny|noodzakelijk|necessary/i.test(text)) refuse = button;
      else if (!accept && /accept|akkoord|toestaan|allow|agree/i.test(text)) accept = button;
    });
  });
  var prompt = refuse || accept;
  if (prompt && automatic === true && cookieAttempted !== true) {
    prompt.click();
    return JSON.stringify({ code: 'COOKIE_HANDLED' });
  }
  if (prompt && automatic === true) {
    return JSON.stringify({
      code: 'INTERACTION_REQUIRED',
      error: 'De website vraagt eerst een cookiekeuze. Open de pagina handmatig.'
    });
  }
  return JSON.stringify({ error: 'Geen productgegevens op deze pagina gevonden.' });
})()
