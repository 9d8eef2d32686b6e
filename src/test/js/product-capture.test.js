// Runs src/main/assets/product-capture.js in jsdom pages as ProductBrowserPlugin runs it: the
// trimmed file with its final "()" replaced by the arguments.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const { JSDOM } = require('jsdom');

const script = fs.readFileSync(`${__dirname}/../../main/assets/product-capture.js`, 'utf8').trim();

function page(body, url = 'https://shop.example.com/p/1') {
  return new JSDOM(`<!DOCTYPE html><body>${body}</body>`, { url, runScripts: 'outside-only' }).window;
}
function ldJson(data) {
  return `<script type="application/ld+json">${JSON.stringify(data)}</script>`;
}
function run(window, args = '') {
  const result = window.eval(`${script.slice(0, -2)}(${args})`);
  assert.strictEqual(typeof result, 'string');
  return JSON.parse(result);
}
const group = (second) => ldJson({ '@graph': [{ '@type': 'ProductGroup', name: 'Stoel', hasVariant: [
  { '@type': 'Product', name: 'Stoel rood', url: '/p/1?kleur=rood', offers: { price: '49.95', priceCurrency: 'EUR' } },
  { '@type': 'Product', name: second, url: '/p/1?kleur=blauw', offers: [{ price: 54, priceCurrency: 'EUR' }, { price: 60 }] },
] }] });

test('one product is returned with an absolute link', () => {
  const window = page(ldJson([{ '@type': 'WebPage' }, { '@type': 'Product', name: 'Lamp', url: '/p/lamp',
    offers: { '@type': 'Offer', price: '19.99', priceCurrency: 'EUR' } }]));
  assert.deepStrictEqual(run(window), { producten: [
    { naam: 'Lamp', prijs: 19.99, valuta: 'EUR', link: 'https://shop.example.com/p/lamp' }] });
});

test('a product group asks for a choice, takes the picked key and refuses a stale one', () => {
  const selection = run(page(group('Stoel blauw')));
  assert.strictEqual(selection.code, 'SELECTION_REQUIRED');
  assert.ok(selection.error);
  assert.deepStrictEqual(selection.choices.map((choice) => choice.label), ['Stoel rood – 49.95 EUR', 'Stoel blauw – 54 EUR']);
  selection.choices.forEach((choice) => assert.match(choice.key, /^(s:)?[0-9]+:[a-f0-9]+$/));

  const key = JSON.stringify(selection.choices[1].key);
  assert.deepStrictEqual(run(page(group('Stoel blauw')), key), { producten: [
    { naam: 'Stoel blauw', prijs: 54, valuta: 'EUR', link: 'https://shop.example.com/p/1?kleur=blauw' }] });
  const stale = run(page(group('Stoel groen')), key);
  assert.ok(stale.error && !stale.producten && !stale.code);
});

test('a consent prompt is refused once in automatic mode, then needs the user, and is left alone by hand', () => {
  const window = page(`<div id="cookie-banner"><button id="yes">Alles accepteren</button>
    <button id="no">Weigeren</button></div>`);
  const pressed = [];
  window.document.querySelectorAll('button').forEach((button) => button.addEventListener('click', () => pressed.push(button.id)));
  assert.ok(run(window).error);
  assert.deepStrictEqual(pressed, []);
  assert.deepStrictEqual(run(window, 'null,true,false'), { code: 'COOKIE_HANDLED' });
  assert.deepStrictEqual(pressed, ['no']);
  const still = run(window, 'null,true,true');
  assert.strictEqual(still.code, 'INTERACTION_REQUIRED');
  assert.ok(still.error);
  assert.deepStrictEqual(pressed, ['no']);
});

test('a page without product data gives an error only', () => {
  const result = run(page(`<p>Geen product</p><div class="cookie-link"><a href="/privacy">Privacy</a></div>
    ${ldJson({ '@type': 'Organization', name: 'Winkel' })}<script type="application/ld+json">{kapot</script>`), 'null,true,false');
  assert.deepStrictEqual(Object.keys(result), ['error']);
});
