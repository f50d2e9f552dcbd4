/*
 * Stand-in for the CodeMirror xml mode script (not the mode itself): registers the MIME type
 * text/xml of XML, with no highlighting.
 */
window.CodeMirror.defineMIME("text/xml", "xml");
