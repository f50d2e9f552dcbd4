/*
 * Stand-in for CKEditor 4 (ckeditor.js), not the editor itself. The wiki's CKEditor widget loads this file from
 * <module>/ckeditor/ into the top window and uses only CKEDITOR.replace(id, config) and, on the returned editor,
 * getData(), setData(html), resize(width, height) and destroy(); the upload pages call CKEDITOR.tools.callFunction.
 * Here the text area stays the editor: its value is the page source. Of the config only the image upload address
 * (filebrowserImageUploadUrl) is used: the button "Изображение" over the text area sends the chosen file there, as
 * CKEditor's upload tab does (field "upload", CKEditorFuncNum in the address, answer in a hidden frame), and the
 * function the answer calls puts an <img> of the stored file into the text.
 */
(function (window, document) {
    var functions = [];

    function Editor(element, config) {
        var editor = this;
        this.element = element;
        var uploadUrl = config && (config.filebrowserImageUploadUrl || config.filebrowserUploadUrl);
        if (!uploadUrl) return;
        var funcNum = CKEDITOR.tools.addFunction(function (url, message) {
            if (message) window.alert(message);
            if (url) editor.insertHtml('<img src="' + url + '" alt="" />');
        });
        var frameName = element.id + '-upload';
        var bar = document.createElement('div');
        bar.style.position = 'absolute';
        bar.innerHTML = '<iframe name="' + frameName + '" style="display:none"></iframe>'
            + '<form method="post" enctype="multipart/form-data" target="' + frameName + '" action="' + uploadUrl
            + (uploadUrl.indexOf('?') < 0 ? '?' : '&') + 'CKEditor=' + encodeURIComponent(element.id) + '&CKEditorFuncNum='
            + funcNum + '&langCode=ru" style="margin:0"><label style="font:12px Arial;cursor:pointer;border:1px solid #999;'
            + 'background:#eee;padding:2px 6px">Изображение<input type="file" name="upload" accept="image/*" '
            + 'style="display:none"/></label></form>';
        var form = bar.getElementsByTagName('form')[0];
        form.upload.onchange = function () {
            if (form.upload.value) form.submit();
        };
        element.style.boxSizing = 'border-box';
        element.style.paddingTop = '28px';
        element.parentNode.appendChild(bar);
        this.place = function () {
            bar.style.top = (element.offsetTop + 4) + 'px';
            bar.style.left = (element.offsetLeft + 4) + 'px';
        };
        this.place();
        var timer = window.setInterval(this.place, 500);
        this.removeBar = function () {
            window.clearInterval(timer);
            if (bar.parentNode) bar.parentNode.removeChild(bar);
        };
    }

    Editor.prototype.getData = function () {
        return this.element.value;
    };

    Editor.prototype.setData = function (data) {
        this.element.value = data == null ? '' : data;
    };

    Editor.prototype.insertHtml = function (html) {
        var value = this.element.value, at = this.element.selectionEnd;
        if (at == null) at = value.length;
        this.element.value = value.substring(0, at) + html + value.substring(at);
    };

    Editor.prototype.resize = function (width, height) {
        this.element.style.width = width + 'px';
        this.element.style.height = height + 'px';
        if (this.place) this.place();
    };

    // the widget drops its editor when it is detached and replaces the text area again when attached
    Editor.prototype.destroy = function () {
        if (this.removeBar) this.removeBar();
    };

    window.CKEDITOR = {
        version: 'stand-in',

        replace: function (id, config) {
            var element = document.getElementById(id) || document.getElementsByName(id)[0];
            return element ? new Editor(element, config) : null;
        },

        tools: {
            addFunction: function (fn) {
                return functions.push(fn) - 1;
            },

            // called by the upload answer (window.parent) and the image gallery (window.opener) with the file's address
            callFunction: function (num) {
                var fn = functions[parseInt(num, 10)];
                return fn ? fn.apply(window, Array.prototype.slice.call(arguments, 1)) : false;
            }
        }
    };
})(window, document);
