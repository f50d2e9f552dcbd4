/*
 * Stand-in for CKEditor 4 (ckeditor.js), not the editor itself. The wiki's CKEditor widget loads this file from
 * <module>/ckeditor/ into the top window and uses only CKEDITOR.replace(id, config) and, on the returned editor,
 * getData(), setData(html) and resize(width, height); the upload pages call CKEDITOR.tools.callFunction.
 * Here the text area stays the editor: its value is the page source, and the config is not applied.
 */
(function (window, document) {
    function Editor(element) {
        this.element = element;
    }

    Editor.prototype.getData = function () {
        return this.element.value;
    };

    Editor.prototype.setData = function (data) {
        this.element.value = data == null ? '' : data;
    };

    Editor.prototype.resize = function (width, height) {
        this.element.style.width = width + 'px';
        this.element.style.height = height + 'px';
    };

    window.CKEDITOR = {
        version: 'stand-in',

        replace: function (id) {
            var element = document.getElementById(id) || document.getElementsByName(id)[0];
            return element ? new Editor(element) : null;
        },

        tools: {
            // no file browser dialog registers a callback in the stand-in, so there is nothing to call
            callFunction: function () {
                return false;
            }
        }
    };
})(window, document);
