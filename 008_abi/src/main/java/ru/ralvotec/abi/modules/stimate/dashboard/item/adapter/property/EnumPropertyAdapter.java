/*
 * Converts enum properties to and from RecordValue pairs: the id is the constant's ordinal as a
 * decimal string, the text is its note when the enum implements BaseEnumWithNote and its name
 * otherwise. Reading back parses the id and indexes the enum's constants.
 */
package ru.ralvotec.abi.modules.stimate.dashboard.item.adapter.property;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.ralvotec.abi.gateway.refbook.model.RecordValue;
import ru.ralvotec.abi.modules.stimate.config.entity.adapters.property.PropertyValueAdapter;
import ru.ralvotec.abi.modules.stimate.dashboard.gwt.shared.enums.BaseEnumWithNote;

@Component
@Lazy
public class EnumPropertyAdapter implements PropertyValueAdapter<Serializable, Enum<?>> {

    @Override
    public RecordValue convertValue(Context<Serializable> context, Enum<?> value) {
        // A null enum becomes an empty RecordValue rather than null.
        if (value == null) {
            return new RecordValue();
        }

        String id = String.valueOf(value.ordinal());
        String text;

        if (value instanceof BaseEnumWithNote) {
            BaseEnumWithNote baseEnum = (BaseEnumWithNote) value;
            text = baseEnum.note(); // Может быть null!!!
        } else {
            text = value.name();
        }

        return new RecordValue(id, text);
    }

    @Override
    public Enum<?> convertRecordValue(Context<Serializable> context, RecordValue recordValue) {
        // Checked before the null test, so even a null record needs an enum property type.
        Preconditions.checkArgument(context.getPropertyType().isEnum());

        if (recordValue == null || recordValue.getId() == null) {
            return null;
        }

        // A non-numeric id throws NumberFormatException and an out-of-range id throws
        // ArrayIndexOutOfBoundsException; for WidgetType, id "2" yields DocumentsStripe.
        int id = Integer.valueOf(recordValue.getId());
        Class<Enum<?>> enumType = (Class<Enum<?>>) context.getPropertyType();

        return enumType.getEnumConstants()[id];
    }
}
