/*
 * Builds an in-memory BIRT design holding a grid of three columns and one row. It checks that when
 * the cell label is written twice, processSpans applies the column span set on the second write,
 * not the one set on the first.
 */
package ru.ralvotec.birt.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.DesignEngine;
import org.eclipse.birt.report.model.api.GridHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.junit.jupiter.api.Test;

import com.ibm.icu.util.ULocale;

class GridHelperTest {

    @Test
    void theSpanSetAfterACellIsRewrittenIsTheOneApplied() throws Exception {
        ReportDesignHandle design = new DesignEngine(new DesignConfig()).newSessionHandle(ULocale.ENGLISH).createDesign();
        GridHandle grid = design.getElementFactory().newGridItem("Grid", 3, 1);
        design.getBody().add(grid);
        // The cell handle is taken before the helper rewrites the label, so the assertion reads
        // the span on the grid's own cell.
        CellHandle anchor = grid.getCell(1, 1);

        GridHelper helper = GridHelper.of(grid);
        helper.addCellLabel(1, 1, "first").colSpan(2);
        helper.replaceCellLabel(1, 1, "second").colSpan(3);
        helper.processSpans();

        assertEquals(3, anchor.getColumnSpan());
    }
}
