/*
 * Stand-in for the CodeMirror sql mode script (not the mode itself): registers the MIME type
 * text/x-sql of SQL, with no highlighting.
 */
window.CodeMirror.defineMIME("text/x-sql", "sql");
