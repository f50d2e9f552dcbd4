/*
 * Localized texts for the record-set grid, supplied as a GWT Messages interface. GWT.create builds
 * the implementation, and INSTANCE shares it.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.widgets.grid;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

public interface RecordSetGridMessages extends Messages {
    RecordSetGridMessages INSTANCE = GWT.create(RecordSetGridMessages.class);

    String applyChanges();

    String rejectChanges();

    String insertRecord();

    String insertChildRecord();

    String deleteRecord();

    String readOnlyMode();

    String deleteConfirmHeading();

    String deleteConfirmRecordText();

    /**
     * The title argument is substituted into the localized message.
     */
    String deleteConfirmRecordByTitleText(String title);

    String deleteConfirmRecordsText();

    String loadingData();

    String sorting();

    String grouping();

    String filtering();

    String copying();

    String deletion();

    String saveConfirmationHead();

    String saveConfirmationText();

}
