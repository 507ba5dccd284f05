// Key navigation shared by index.html and cc.html. Android key codes arrive through
// window.__aplKey(type, code, repeat): 19-22 move the focus, 23 and 66 activate, 4 leaves a text
// field or calls nav.back(), any other code goes to nav.other(code).
var A = window.APLAndroid;
var nav = { back: function () {}, other: function () {} };
var last = null;  // the control focused last, where the keys go on from after a text field is left
document.addEventListener('focusin', function (e) { last = e.target; });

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

// the nearest control wholly past the focused one in the key's direction, nearest row first;
// left and right stay in the row
function move(code) {
  var cur = document.activeElement === document.body ? last : document.activeElement, list = focusables();
  if (list.indexOf(cur) < 0) { if (list[0]) list[0].focus(); return; }
  var a = cur.getBoundingClientRect(), best = null, bestD = Infinity;
  list.forEach(function (e) {
    var b = e.getBoundingClientRect();
    if (code > 20 && (b.bottom <= a.top || b.top >= a.bottom)) return;
    var past = code === 19 ? a.top - b.bottom : code === 20 ? b.top - a.bottom : code === 21 ? a.left - b.right : b.left - a.right;
    var across = code < 21 ? (b.left + b.right) - (a.left + a.right) : (b.top + b.bottom) - (a.top + a.bottom);
    var d = past + Math.abs(across) / 6;
    if (past >= 0 && d < bestD) { bestD = d; best = e; }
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
