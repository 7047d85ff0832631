// Functions the app's rich-text view calls with javascript: URLs (RichTextWebView).
var FAMILIES = {helvetica: 'Helvetica, Arial, sans-serif', garamond: 'Garamond, Georgia, serif', easyReading: 'Verdana, sans-serif'};
function body() { return document.body; }
function goToFragment(id) { var e = document.getElementById(id); if (e) e.scrollIntoView(); }
function setFontSize(size) { body().style.fontSize = size; }
function setFontColor(color) { body().style.color = color; }
function setFontAndBackgroundColor(color, background) { body().style.color = color; body().style.backgroundColor = background; }
function setFontFamily(name) { body().style.fontFamily = FAMILIES[name] || name; }
function setTextTransformToLowerCase() { body().style.textTransform = 'lowercase'; }
function setTextTransformToUpperCase() { body().style.textTransform = 'uppercase'; }
function setTextTransformToDefault() { body().style.textTransform = 'none'; }
function getAllHtmlWithoutImg() {
  var copy = document.getElementById('article').cloneNode(true);
  var imgs = copy.getElementsByTagName('img');
  while (imgs.length) imgs[0].parentNode.removeChild(imgs[0]);
  Android.onGetAllHtmlWithoutImage(copy.innerHTML);
}
