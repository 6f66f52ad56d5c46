/*
 * Checks that imic_stepcard renders an InitStepModel handed to it as JSON. openCard serializes a
 * fixed model (seq 2, "Base data", 40%, 2 of 5 items) with only the status varying, passes it as
 * the "stepmodel" custom param and opens the form through Host. Assertions read texts, percent,
 * image paths and visibility from control state.
 */
package kd.imsc.imic.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.stub.Host;
import kd.imsc.imic.business.workbench.model.InitStepModel;

/** The step card shows a step model passed as custom param; a finished step hides bar and counts. */
class ImicStepCardPluginTest {

    /**
     * These are the four controls that a "finish" status hides and every other status, including
     * null, leaves visible.
     */
    private static final List<String> PROGRESS = List.of("progressbarap", "completetasksize", "alltasksize", "slash");

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    /**
     * Every field but the status is fixed, so differences between tests come from the status
     * alone.
     */
    private static FormView openCard(String status) {
        InitStepModel step = new InitStepModel();
        step.setSeq(2);
        step.setStepName("Base data");
        step.setStepInitProgress(40);
        step.setStepCompleteItemSize(2);
        step.setStepAllItemSize(5);
        step.setStepStatus(status);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_stepcard");
        p.setCustomParam("stepmodel", SerializationUtils.toJsonString(step));
        return Host.open(p);
    }

    @Test
    void unfinishedStepShowsSeqNameProgressAndCounts() {
        // Seq and counts arrive as strings ("2", "5"), while the percent stays the integer 40. The
        // two image paths are expected to embed the status "process".
        FormView card = openCard("process");
        assertEquals("2", card.getControlState("stepseq").get("text"));
        assertEquals("Base data", card.getControlState("stepname").get("text"));
        assertEquals(40, card.getControlState("progressbarap").get("percent"));
        assertEquals("2", card.getControlState("completetasksize").get("text"));
        assertEquals("5", card.getControlState("alltasksize").get("text"));
        assertEquals("/kingdee/imsc/images/pc/cardbackground/imsc_step_process.png",
            card.getControlState("flexpanelap").get("backgroundImg"));
        assertEquals("/kingdee/imsc/images/pc/cardbackground/imsc_image_process.png",
            card.getControlState("statusimage").get("url"));
        assertTrue(PROGRESS.stream().allMatch(card::isVisible));
    }

    @Test
    void finishedStepHidesBarAndCountsOthersKeepThem() {
        FormView finished = openCard("finish");
        assertTrue(PROGRESS.stream().noneMatch(finished::isVisible));
        assertEquals("/kingdee/imsc/images/pc/cardbackground/imsc_image_finish.png",
            finished.getControlState("statusimage").get("url"));

        FormView waiting = openCard("wait");
        assertTrue(PROGRESS.stream().allMatch(waiting::isVisible));
        assertEquals("/kingdee/imsc/images/pc/cardbackground/imsc_step_wait.png",
            waiting.getControlState("flexpanelap").get("backgroundImg"));

        // A null status leaves the progress controls visible and sets statusimage to an empty url
        // only, with no other state on that control.
        FormView unknown = openCard(null);
        assertTrue(PROGRESS.stream().allMatch(unknown::isVisible));
        assertEquals(Map.of("url", ""), unknown.getControlState("statusimage"));
    }

    @Test
    void cardWithoutStepModelKeepsItsDefaults() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("imic_stepcard");
        // Opening without "stepmodel" is expected to leave the card untouched: the view's string
        // form must not contain "control ".
        assertFalse(Host.open(p).toString().contains("control "));
    }
}
