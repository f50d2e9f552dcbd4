/*
 * Maps each predefined dialog button to a string id and a localized caption. Both maps are filled
 * once in a static block and read through lookup methods that throw instead of returning null. The
 * captions come from a GWT Messages interface whose default texts are Russian. A bit field can
 * also be expanded into an array of buttons through a shared enum utility. The class has only
 * static members and a private constructor.
 */
package ru.ralvotec.abi.modules.stimate.common.gwt.client.async.view;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;

import java.util.EnumMap;

import ru.ralvotec.common.shared.util.EnumUtils;

/**
 * Кнопки, используемые в диалоговых окнах.
 */
public class StimateDialogButtons {
	/**
	 * No instances are needed because every member is static.
	 */
	private StimateDialogButtons() {
		
	}
	
    public interface I18n extends Messages {
       static final I18n MESSAGES = GWT.create(I18n.class);
       
       @DefaultMessage("ОК")
       String ok();
       
       @DefaultMessage("Отмена")
       String cancel();
       
       @DefaultMessage("Закрыть")
       String close();
       
       @DefaultMessage("Да")
       String yes();
       
       @DefaultMessage("Нет")
       String no();

       @DefaultMessage("Прервать")
       String abort();
       
       @DefaultMessage("Повторить")
       String retry();
       
       @DefaultMessage("Пропустить")
       String ignore();
       
       @DefaultMessage("Для всех")
       String forAll();
       
       @DefaultMessage("Нет для всех")
       String noForAll();
       
       @DefaultMessage("Да для всех")
       String yesForAll();

       @DefaultMessage("Помощь")
       String help();

       @DefaultMessage("Установить")
       String set();
       
      }

	/**
	 * The ids in the map below are not these ordinals: for example, YES has ordinal 2 but id "6".
	 */
	public enum StimatePredefinedButton {OK, CANCEL, YES, NO, ABORT, RETRY, IGNORE, FORALL, NOFORALL, YESFORALL, HELP, CLOSE, SET};
	
	/**
	 * Every constant has an entry, so getId never throws for a non-null button. CLOSE and HELP
	 * share the id "0", so that id alone cannot tell them apart.
	 */
	private static EnumMap<StimatePredefinedButton,String> stimatePredefinedButtonId;
	private static EnumMap<StimatePredefinedButton,String> stimatePredefinedButtonText;
	
	static {
		stimatePredefinedButtonId = new EnumMap<StimatePredefinedButton,String>(StimatePredefinedButton.class);
		stimatePredefinedButtonId.put(StimatePredefinedButton.OK, "1");
		stimatePredefinedButtonId.put(StimatePredefinedButton.CANCEL, "2");
		stimatePredefinedButtonId.put(StimatePredefinedButton.ABORT, "3");
		stimatePredefinedButtonId.put(StimatePredefinedButton.RETRY, "4");
		stimatePredefinedButtonId.put(StimatePredefinedButton.IGNORE, "5");
		stimatePredefinedButtonId.put(StimatePredefinedButton.YES, "6");
		stimatePredefinedButtonId.put(StimatePredefinedButton.NO, "7");
		stimatePredefinedButtonId.put(StimatePredefinedButton.FORALL, "12");
		stimatePredefinedButtonId.put(StimatePredefinedButton.NOFORALL, "13");
		stimatePredefinedButtonId.put(StimatePredefinedButton.YESFORALL, "14");
		stimatePredefinedButtonId.put(StimatePredefinedButton.SET, "17");
		stimatePredefinedButtonId.put(StimatePredefinedButton.CLOSE, "0");
		stimatePredefinedButtonId.put(StimatePredefinedButton.HELP, "0");
		 
		// The captions are resolved once, when the class is initialized. Every later getText call
		// returns those same strings.
		stimatePredefinedButtonText = new EnumMap<StimatePredefinedButton,String>(StimatePredefinedButton.class);
		stimatePredefinedButtonText.put(StimatePredefinedButton.ABORT, I18n.MESSAGES.abort());
		stimatePredefinedButtonText.put(StimatePredefinedButton.CANCEL, I18n.MESSAGES.cancel());
		stimatePredefinedButtonText.put(StimatePredefinedButton.CLOSE, I18n.MESSAGES.close());
		stimatePredefinedButtonText.put(StimatePredefinedButton.FORALL, I18n.MESSAGES.forAll());
		stimatePredefinedButtonText.put(StimatePredefinedButton.HELP, I18n.MESSAGES.help());
		stimatePredefinedButtonText.put(StimatePredefinedButton.IGNORE, I18n.MESSAGES.ignore());
		stimatePredefinedButtonText.put(StimatePredefinedButton.NO, I18n.MESSAGES.no());
		stimatePredefinedButtonText.put(StimatePredefinedButton.NOFORALL, I18n.MESSAGES.noForAll());
		stimatePredefinedButtonText.put(StimatePredefinedButton.OK, I18n.MESSAGES.ok());
		stimatePredefinedButtonText.put(StimatePredefinedButton.RETRY, I18n.MESSAGES.retry());
		stimatePredefinedButtonText.put(StimatePredefinedButton.YES, I18n.MESSAGES.yes());
		stimatePredefinedButtonText.put(StimatePredefinedButton.YESFORALL, I18n.MESSAGES.yesForAll());
		stimatePredefinedButtonText.put(StimatePredefinedButton.SET, I18n.MESSAGES.set());
		 
	}

	/**
	 * A null button has no entry in the EnumMap, so it also ends in IllegalArgumentException
	 * rather than a null id.
	 */
	public static String getId(StimatePredefinedButton button) {
		String id = stimatePredefinedButtonId.get(button); 
		if (id == null)
			throw new IllegalArgumentException("No id available for this button");
		return id;
	}

	/**
	 * Like getId, this throws IllegalArgumentException for null. All thirteen constants have a
	 * caption.
	 */
	public static String getText(StimatePredefinedButton button) {
		String text = stimatePredefinedButtonText.get(button); 
		if (text == null)
			throw new IllegalArgumentException("No text available for this button");
		return text;
	}

	/**
	 * Decoding the bits is left to EnumUtils.processBitVector, and its collection is copied into
	 * an array. The zero-length argument lets toArray allocate one of the right size.
	 */
	public static StimatePredefinedButton[] getPredefinedButtons(int bitfield) {
		return EnumUtils.processBitVector(StimatePredefinedButton.class, bitfield).toArray(new StimatePredefinedButton[0]);
	}

}
