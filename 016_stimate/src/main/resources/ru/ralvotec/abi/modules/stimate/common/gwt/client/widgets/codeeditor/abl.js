/*
 * Stand-in for the CodeMirror abl mode script (not the mode itself): registers the MIME type
 * text/x-abl of ABL programs, with no highlighting.
 */
window.CodeMirror.defineMIME("text/x-abl", "abl");
