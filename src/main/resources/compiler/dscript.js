// dscript.js - served by the module with every page that the web compiler builds.
// getValue(name) reads the current value of a program symbol: it fetches the
// page's .xml response, whose fields the module fills in, and returns the text
// of element 'name'.
function getValue(name) {
    var page = location.pathname;
    if (page.charAt(page.length - 1) == '/') page += 'index.htm';
    var dot = page.lastIndexOf('.');
    var xml = (dot > page.lastIndexOf('/') ? page.substring(0, dot) : page) + '.xml';
    var req = new XMLHttpRequest();
    req.open('GET', xml, false);
    req.send(null);
    if (req.status != 200 || req.responseXML == null) return '';
    var el = req.responseXML.getElementsByTagName(name);
    return el.length > 0 ? el[0].textContent : '';
}
