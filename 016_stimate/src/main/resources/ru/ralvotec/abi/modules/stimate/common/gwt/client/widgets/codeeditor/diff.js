/*
 * Stand-in for the CodeMirror diff mode script (not the mode itself): registers the MIME type
 * text/x-diff of diff output, with no highlighting.
 */
window.CodeMirror.defineMIME("text/x-diff", "diff");
