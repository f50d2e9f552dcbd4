/*
 * Adds ways to read the bare name and the byte size of the file chosen in a GXT file upload field.
 * getFileInput is overridden as public, getFileName strips any directory part from the field
 * value, and getSelectedFileSize casts the input to an elemental2 element to read its file list.
 */
package ru.ralvotec.abi.common.gwt.client.widgets.form;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.InputElement;
import com.sencha.gxt.widget.core.client.form.FileUploadField;

import elemental2.dom.File;
import elemental2.dom.HTMLInputElement;

import jsinterop.base.Js;

public class AbiFileUploadField extends FileUploadField {
    public AbiFileUploadField() {}

    public AbiFileUploadField(FileUploadFieldAppearance appearance) {
        super(appearance);
    }

    @Override
    public InputElement getFileInput() {
        return super.getFileInput();
    }

    public String getFileName() {
        String value = getValue();
        if (Strings.isNullOrEmpty(value)) return null;
        // Whichever separator comes last wins, so both "C:\docs\a.txt" and "docs/a.txt" give
        // "a.txt"; a value with no separator is returned whole.
        int idx = Math.max(value.lastIndexOf("/"), value.lastIndexOf("\\"));
        if (idx == -1) return value;
        return value.substring(idx + 1);
    }

    public long getSelectedFileSize() {
        HTMLInputElement input = Js.cast(getFileInput());
        if (input.files != null && input.files.length > 0) {
            // Only the first selected file is measured; when there is no file list or it is empty,
            // the size is 0.
            return input.files.getAt(0).size;
        }
        return 0;
    }
}
