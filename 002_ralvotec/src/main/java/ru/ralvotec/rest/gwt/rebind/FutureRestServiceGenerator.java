package ru.ralvotec.rest.gwt.rebind;

import com.google.gwt.core.ext.Generator;
import com.google.gwt.core.ext.GeneratorContext;
import com.google.gwt.core.ext.TreeLogger;
import com.google.gwt.core.ext.UnableToCompleteException;
import com.google.gwt.core.ext.typeinfo.JClassType;

import org.fusesource.restygwt.rebind.BaseSourceCreator;

/**
 * Generator behind {@code GWT.create(X.class)} for interfaces X extending
 * {@link ru.ralvotec.rest.gwt.client.FutureRestService}: writes the RestyGWT service interface
 * {@code X_FutureRestService} (see {@link FutureRestServiceInterfaceClassCreator}) and the
 * implementation of X over it (see {@link FutureRestServiceClassCreator}).
 */
public class FutureRestServiceGenerator extends Generator {

    @Override
    public String generate(TreeLogger logger, GeneratorContext context, String typeName) throws UnableToCompleteException {
        JClassType source = context.getTypeOracle().findType(typeName);
        if (source == null) {
            logger.log(TreeLogger.ERROR, "Type not found: " + typeName);
            throw new UnableToCompleteException();
        }
        try {
            new FutureRestServiceInterfaceClassCreator(logger, context, source).create();
            return new FutureRestServiceClassCreator(logger, context, source).create();
        } finally {
            BaseSourceCreator.clearGeneratedClasses();
        }
    }
}
