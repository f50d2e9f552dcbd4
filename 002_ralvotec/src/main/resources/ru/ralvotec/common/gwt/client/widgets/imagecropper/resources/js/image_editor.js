/*
 * Image cropper used by ru.ralvotec.common.gwt.client.widgets.imagecropper.ImageCropper.
 *
 * cropbox(options) binds to the elements found by the selectors options.imageBox, options.thumbBox
 * and options.spinner and shows the image options.imgSrc (a data URL or any image URL) as the
 * background of the image box. The image is moved by dragging and zoomed with the mouse wheel or
 * zoomIn()/zoomOut(); getDataURL() gives the part under the thumb box as a PNG data URL and
 * getBase64() the same PNG as plain base64.
 */
(function (window) {
    var ZOOM_STEP = 1.1;

    window.cropbox = function (options) {
        var document = window.document;
        var imageBox = document.querySelector(options.imageBox);
        var thumbBox = document.querySelector(options.thumbBox);
        var spinner = document.querySelector(options.spinner);
        var image = new Image();
        var ratio = 1;
        // offset of the image centre from the box centre, in pixels
        var offsetX = 0;
        var offsetY = 0;
        var drag = null;

        function layout() {
            var width = image.width * ratio;
            var height = image.height * ratio;
            var left = (imageBox.clientWidth - width) / 2 + offsetX;
            var top = (imageBox.clientHeight - height) / 2 + offsetY;
            imageBox.style.backgroundImage = 'url(' + image.src + ')';
            imageBox.style.backgroundSize = width + 'px ' + height + 'px';
            imageBox.style.backgroundPosition = left + 'px ' + top + 'px';
            return {left: left, top: top, width: width, height: height};
        }

        var cropper = {
            getDataURL: function () {
                var box = layout();
                var width = thumbBox.clientWidth;
                var height = thumbBox.clientHeight;
                var canvas = document.createElement('canvas');
                canvas.width = width;
                canvas.height = height;
                // the thumb box is centred in the image box
                var x = box.left - (imageBox.clientWidth - width) / 2;
                var y = box.top - (imageBox.clientHeight - height) / 2;
                canvas.getContext('2d').drawImage(image, 0, 0, image.width, image.height, x, y, box.width, box.height);
                return canvas.toDataURL('image/png');
            },
            getBase64: function () {
                var dataUrl = cropper.getDataURL();
                return dataUrl.substring(dataUrl.indexOf(',') + 1);
            },
            zoomIn: function () {
                ratio *= ZOOM_STEP;
                layout();
            },
            zoomOut: function () {
                ratio /= ZOOM_STEP;
                layout();
            }
        };

        imageBox.onmousedown = function (e) {
            e.preventDefault();
            drag = {x: e.clientX - offsetX, y: e.clientY - offsetY};
        };
        imageBox.onmousemove = function (e) {
            if (drag) {
                offsetX = e.clientX - drag.x;
                offsetY = e.clientY - drag.y;
                layout();
            }
        };
        imageBox.onmouseup = imageBox.onmouseleave = function () {
            drag = null;
        };
        imageBox.onwheel = function (e) {
            e.preventDefault();
            if (e.deltaY < 0) {
                cropper.zoomIn();
            } else {
                cropper.zoomOut();
            }
        };

        if (spinner) {
            spinner.style.display = 'block';
        }
        image.onload = function () {
            if (spinner) {
                spinner.style.display = 'none';
            }
            layout();
        };
        image.src = options.imgSrc;
        return cropper;
    };
})(window);
