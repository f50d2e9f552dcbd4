/*
 * Stand-in for the CodeMirror show-hint add-on (not the add-on itself): editor.showHint(options)
 * asks options.hint(editor, callback) for completions and lists them under the editor; a click
 * on a choice replaces the range from..to with its text.
 */
(function(CodeMirror) {
	CodeMirror.Editor.prototype.showHint = function(options) {
		var cm = this;
		var show = function(data) {
			if (cm.hintList) cm.hintList.parentNode.removeChild(cm.hintList);
			cm.hintList = null;
			if (!data || !data.list.length) return;
			var ul = document.createElement("ul");
			ul.className = "CodeMirror-hints";
			data.list.forEach(function(item) {
				var li = document.createElement("li");
				li.className = "CodeMirror-hint" + (item.className ? " " + item.className : "");
				li.appendChild(document.createTextNode(item.displayText || item.text));
				li.addEventListener("mousedown", function(e) {
					e.preventDefault();
					var value = cm.getValue(), from = cm.indexFromPos(item.from || data.from), to = cm.indexFromPos(item.to || data.to);
					cm.setValue(value.substring(0, from) + item.text + value.substring(to));
					cm.setCursor(cm.posFromIndex(from + item.text.length));
					ul.parentNode.removeChild(ul);
					cm.hintList = null;
				});
				ul.appendChild(li);
			});
			cm.wrapper.appendChild(ul);
			cm.hintList = ul;
		};
		if (options.hint.async) options.hint(cm, show);
		else show(options.hint(cm));
	};
})(window.CodeMirror);
