package ru.ralvotec.common.spring.web.mvc;

import java.lang.annotation.Annotation;
import java.util.List;

import org.springframework.core.MethodParameter;

class MethodParameterWrapper extends MethodParameter {
	private final List<Annotation> additionalParameterAnnotations;
	/**
	 * volatile so an array built on one thread is visible to others; two threads may both build
	 * it, producing arrays with equal contents.
	 */
	private volatile Annotation[] parameterAnnotations;

	MethodParameterWrapper(MethodParameter original, List<Annotation> additionalParameterAnnotations) {
		super(original);
		this.additionalParameterAnnotations = additionalParameterAnnotations;
	}

	public Annotation[] getParameterAnnotations() {
		if (parameterAnnotations == null) {
			Annotation[] originalAnnotations = super.getParameterAnnotations();
			if (additionalParameterAnnotations == null) {
				parameterAnnotations = originalAnnotations;
			} else {
				// E.g. two original annotations and one extra give a three-slot array with the
				// extra at index 2.
				Annotation[] annotations = new Annotation[originalAnnotations.length + additionalParameterAnnotations.size()];
				System.arraycopy(originalAnnotations, 0, annotations, 0, originalAnnotations.length);
				System.arraycopy(additionalParameterAnnotations.toArray(new Annotation[additionalParameterAnnotations.size()]), 0, annotations, originalAnnotations.length, additionalParameterAnnotations.size());
				parameterAnnotations = annotations;
			}
		}
		return parameterAnnotations;
	}
}
