/*
 * Unit test with a mocked ProgramsGateway. The program passed in has id 0, while the mock's
 * saveProgram answers with id 42. The checks expect compile and execute to use 42.
 */
package ru.ralvotec.abi.modules.stimate.config.gwt.server;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import org.junit.jupiter.api.Test;

import ru.ralvotec.abi.gateway.core.model.Program;
import ru.ralvotec.abi.gateway.core.model.ProgramHeader;
import ru.ralvotec.abi.gateway.programs.ProgramsGateway;
import ru.ralvotec.abi.modules.stimate.config.gwt.shared.model.ProgramExecuteResult;

/**
 * Running a program saves and compiles it first, then runs the program as saved.
 */
class ProgramRpcImplTest {

	@Test
	void executeProgramRunsTheSavedProgram() {
		ProgramsGateway gateway = mock(ProgramsGateway.class);
		// any() matches whatever program is handed to saveProgram; the returned id 42, differing
		// from the input's 0, is what tells the saved program from the unsaved one.
		when(gateway.saveProgram(any())).thenReturn(new Program(new ProgramHeader(42, "Итоги"), "Сумма := 1"));

		// The other three constructor arguments are null, so the test passes only while
		// executeProgram does not use them.
		ProgramExecuteResult result = new ProgramRpcImpl(gateway, null, null, null)
				.executeProgram(new Program(new ProgramHeader(0, "Итоги"), "Сумма := 1"));

		assertTrue(result.isSuccess());
		// Each verify requires exactly one call with 42; a call made with the unsaved id 0 fails
		// it.
		verify(gateway).compileProgram(42);
		verify(gateway).executeProgram(42);
	}
}
