// Key navigation shared by index.html and cc.html. Android key codes arrive through
// window.__aplKey(type, code, repeat): 19-22 move the focus, 23 and 66 activate, 4 leaves a text
// field or calls nav.back(), any other code goes to nav.other(code).
var A = window.APLAndroid;
var nav = { back: function () {}, other: function () {} };

function $(id) { return document.getElementById(id); }

function focusables() {
  return [].filter.call(document.querySelectorAll('button,input,.tile'), function (e) {
    return e.offsetParent !== null && !e.disabled;
  });
}

function focusFirst(root) {
  var first = focusables().filter(function (e) { return root.contains(e); })[0];
  if (first) first.focus();
}

// nearest control in the key's direction, a sideways step counting twice
function move(code) {
  var cur = document.activeElement, list = focusables();
  if (list.indexOf(cur) < 0) { if (list[0]) list[0].focus(); return; }
  var a = cur.getBoundingClientRect(), best = null, bestD = Infinity;
  list.forEach(function (e) {
    var b = e.getBoundingClientRect();
    var dx = (b.left + b.width / 2) - (a.left + a.width / 2), dy = (b.top + b.height / 2) - (a.top + a.height / 2);
    var along = code === 19 ? -dy : code === 20 ? dy : code === 21 ? -dx : dx;
    var d = along + 2 * (code < 21 ? Math.abs(dx) : Math.abs(dy));
    if (e !== cur && along > 0 && d < bestD) { bestD = d; best = e; }
  });
  if (best) { best.focus(); best.scrollIntoView({ block: 'nearest' }); }
}

window.__aplKey = function (type, code) {
  if (type !== 'keydown') return;
  var el = document.activeElement;
  if (code >= 19 && code <= 22) move(code);
  else if (code === 23 || code === 66) { if (el && el !== document.body) el.click(); }
  else if (code === 4) { if (el && el.tagName === 'INPUT') el.blur(); else nav.back(); }
  else nav.other(code);
};

// buttons with data-s open that settings screen
document.addEventListener('click', function (e) {
  if (e.target.dataset && e.target.dataset.s) A.openSettings(e.target.dataset.s);
});
