/*
 * Stand-in for the CodeMirror editor script (not CodeMirror itself): a plain textarea editor with
 * only the calls GWTCodeMirror makes - CodeMirror(parent, options), CodeMirror.Pos,
 * CodeMirror.defineMIME and, on the editor, getValue/setValue, getLine, getRange, getCursor,
 * setCursor, indexFromPos, clearHistory, markText, addLineWidget, addWidget, scrollIntoView,
 * setOption, refresh and showHint (given by show-hint.js). No syntax highlighting.
 */
(function(window) {
	function Pos(line, ch) {
		if (!(this instanceof Pos)) return new Pos(line, ch);
		this.line = line;
		this.ch = ch;
	}

	function Editor(parent, options) {
		this.options = options || {};
		this.wrapper = document.createElement("div");
		this.wrapper.className = "CodeMirror";
		this.textarea = document.createElement("textarea");
		this.textarea.className = "CodeMirror-textarea";
		this.textarea.spellcheck = false;
		this.wrapper.appendChild(this.textarea);
		this.widgets = document.createElement("div");
		this.widgets.className = "CodeMirror-widgets";
		this.wrapper.appendChild(this.widgets);
		parent.appendChild(this.wrapper);
		var self = this;
		this.textarea.addEventListener("keydown", function(e) {
			var keys = self.options.extraKeys || {};
			var name = (e.ctrlKey ? "Ctrl-" : "") + (e.key === " " ? "Space" : e.key);
			if (keys[name]) {
				e.preventDefault();
				keys[name](self);
			}
		});
	}

	Editor.prototype = {
		getValue: function() { return this.textarea.value; },
		setValue: function(value) { this.textarea.value = value; },
		lines: function() { return this.textarea.value.split("\n"); },
		getLine: function(line) { return this.lines()[line]; },
		indexFromPos: function(pos) {
			var lines = this.lines(), index = 0;
			for (var i = 0; i < pos.line && i < lines.length; i++) index += lines[i].length + 1;
			return index + pos.ch;
		},
		posFromIndex: function(index) {
			var lines = this.lines(), line = 0;
			while (line < lines.length - 1 && index > lines[line].length) index -= lines[line++].length + 1;
			return Pos(line, index);
		},
		getRange: function(from, to) {
			return this.textarea.value.substring(this.indexFromPos(from), this.indexFromPos(to));
		},
		getCursor: function() { return this.posFromIndex(this.textarea.selectionStart); },
		setCursor: function(pos) {
			var index = this.indexFromPos(pos);
			this.textarea.setSelectionRange(index, index);
		},
		clearHistory: function() {},
		markText: function(from, to, options) {
			// a textarea can't style a range: the marker only keeps its range
			return { from: from, to: to, options: options, clear: function() {} };
		},
		addLineWidget: function(line, element) {
			var widgets = this.widgets;
			widgets.appendChild(element);
			return { line: line, clear: function() { if (element.parentNode === widgets) widgets.removeChild(element); } };
		},
		addWidget: function(pos, element) { this.widgets.appendChild(element); },
		scrollIntoView: function(pos) { this.setCursor(pos); this.textarea.focus(); },
		setOption: function(name, value) {
			this.options[name] = value;
			if (name === "readOnly") {
				this.textarea.readOnly = !!value;
				this.textarea.disabled = value === "nocursor";
			}
		},
		refresh: function() {}
	};

	function CodeMirror(parent, options) {
		return new Editor(parent, options);
	}
	CodeMirror.Pos = Pos;
	CodeMirror.Editor = Editor;
	CodeMirror.mimeModes = {};
	CodeMirror.defineMIME = function(mime, mode) { CodeMirror.mimeModes[mime] = mode; };
	window.CodeMirror = CodeMirror;
})(window);
