/*
 * Wraps a JSON array held as a named property of a parent response object and resolves it lazily.
 * initEl looks the name up in the parent element. A parent that is not an object, or that lacks
 * the property, is recorded as an initialization error. A present value that is not an array
 * throws at once. iterator, size and get first call ensureElement, which caches the array. Items
 * come back as child response objects named "[i]", with this array as their parent.
 */
package ru.ralvotec.abi.gateway.impl.com.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;

import ru.ralvotec.abi.gateway.shared.InvalidStimateResponseException;

/**
 * Базовый класс для работы с JSON-массивом, полученным в ответе от сервера сметы
 * */
public class StimateResponseArray extends StimateJsonResponseObject implements Iterable<StimateJsonResponseObject>{
	
	/**
	 * Filled by ensureElement; null until one of the accessors has run.
	 */
	private JsonArray array;

	private class Itr implements Iterator<StimateJsonResponseObject>{

		private int cursor = 0;
		private final Iterator<JsonElement> delegate;
		
		Itr(JsonArray arr) {
			delegate = arr.iterator();
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public StimateJsonResponseObject next() {
			// The delegate only advances in step with the array; the JSON value is dropped, so the
			// child is identified by its "[cursor]" name alone (the third call yields "[2]").
			delegate.next();
			return new StimateJsonResponseObject(getContext(), StimateResponseArray.this, "["+(cursor++)+"]");
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Удаление не поддерживается");
		}
		
	}
	
	StimateResponseArray(StimateJsonResponseObjectContext context, StimateJsonResponseObject parent,
			String name) {
		super(context, parent, name);
	}

	@Override
	protected void ensureElement() {
		super.ensureElement();
		// The superclass step must set element first; the check in initEl ensures the cast to an
		// array cannot fail here.
		array = element.getAsJsonArray();
	}
	
	@Override
	protected void initEl() {
		// Missing-parent cases store the error instead of throwing, so construction still
		// succeeds.
		if (!getParentElement().isJsonObject()) {
			if (parent==null) {
				initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства ["+name+"] у корневого элемента. Корневой json-элемен не является объектом");
			} else {
				initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства ["+name+"] у элемента ["+parent.getElementPath()+"]. Элемен ["+parent.getElementPath()+"] не является объектом");
			}
			return;
		}
		JsonObject obj =getParentElement().getAsJsonObject();
		if (! obj.has(name)) {
			if (parent==null) {
				initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства ["+name+"] у корневого элемента. Корневой json-элемен не содержит такое свойство");
			} else {
				initializationError = new InvalidStimateResponseException("Ошибка при получении значения свойства ["+name+"] у элемента ["+parent.getElementPath()+"]. Элемен ["+parent.getElementPath()+"] не содержит такое свойство");
			}
			return;
		}
		element = obj.get(name);		
		if (element!=null) {
			// A present but non-array value, for example a string or JSON null, fails immediately,
			// unlike the missing cases above.
			if (!element.isJsonArray()) {
				throw new InvalidStimateResponseException("Элемент ["+getElementPath()+"] не является массивом");
			}
		}
	}	
	
	@Override
	public Iterator<StimateJsonResponseObject> iterator() {
		ensureElement();
		return new Itr(this.array);
	}				
	
    public int size() {
    	ensureElement();
        return this.array.size();
    }
	
    public StimateJsonResponseObject get(int index) {
    	ensureElement();
    	// Only indexes at or past the end are rejected here; with 3 items, index 3 throws.
    	if (index>=this.array.size()) {
    		if (parent==null) {
        		throw new IndexOutOfBoundsException("Ошибка при получении элемента с индексом ["+index+"] у корневого элемента. Индекс ["+index+"] выходит з аграницы массива [0.."+this.array.size()+"]");    			
    		}
    		throw new IndexOutOfBoundsException("Ошибка при получении элемента с индексом ["+index+"] у элемента ["+parent.getElementPath()+"]. Индекс ["+index+"] выходит з аграницы массива [0.."+this.array.size()+"]");
    	}
    	
    	// Each call builds a new wrapper; nothing is cached per index.
    	return new StimateJsonResponseObject(context, this, "["+index+"]");
    }

    public boolean isEmpty() {
        return size()==0;
    }	
	
}
