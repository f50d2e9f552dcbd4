/*
 * Clears the context's after-table flag before the inherited table start when either the table or
 * the extended report item that generated it carries the "mergeMSWordPrevTable" user property; all
 * other tables go straight to the parent's startTable with the context unchanged.
 */
package ru.ralvotec.birt.emitter.word;

import org.eclipse.birt.report.engine.content.ITableContent;
import org.eclipse.birt.report.engine.emitter.wpml.DocEmitterImpl;
import org.eclipse.birt.report.engine.ir.ExtendedItemDesign;
import org.eclipse.birt.report.engine.presentation.ContentEmitterVisitor;

public class SskWordEmitterImpl extends DocEmitterImpl {

	public SskWordEmitterImpl(ContentEmitterVisitor contentVisitor) {
		super(contentVisitor);
	}
	
	@Override
	public void startTable(ITableContent table) {
		// Tables flagged with "mergeMSWordPrevTable" are started as if no table preceded them
		if (table.getUserProperties() != null
				&& table.getUserProperties().getOrDefault("mergeMSWordPrevTable", false).equals(true)) {
			context.setIsAfterTable(false);
		} else {
			if (table.getGenerateBy() != null 
					&& table.getGenerateBy() instanceof ExtendedItemDesign) {
				ExtendedItemDesign el = (ExtendedItemDesign)table.getGenerateBy();
				// For the generating design element the key only has to be present, whatever its
				// value, whereas on the table itself the value must equal true.
				if (el.getUserProperties() != null 
						&& el.getUserProperties().containsKey("mergeMSWordPrevTable")) {
					context.setIsAfterTable(false);
				}
			}			
		}
		
		super.startTable(table);
	}

}
