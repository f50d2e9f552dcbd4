/*
 * Plugs SskWordEmitterImpl in as this Word emitter's implementation, built with the inherited
 * content visitor.
 */
package ru.ralvotec.birt.emitter.word;

import org.eclipse.birt.report.engine.emitter.wpml.DocEmitter;

public class SskWordEmitter extends DocEmitter {
	
	protected void createEmitterImplement( ) {

		emitterImplement = new SskWordEmitterImpl( contentVisitor );
	}
}
