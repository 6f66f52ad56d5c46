/*
 * Tests the upgrade service that copies each scheme's FORGVIEWTYPEID from T_IMIC_INITIALSCHEME
 * into T_IMIC_SCHEME_ORGVIEWTYPE as FID and FBASEDATAID pairs. The in-memory DB and RequestContext
 * are reset before each test. Schemes are inserted with plain SQL, the upgrade hook is called, and
 * the result flag, log, error info and copied pairs (as "FID:FBASEDATAID" strings ordered by FID)
 * are checked.
 */
package kd.imsc.imic.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

/** The org view type upgrade copies each scheme's view type once. */
class UpgradeImicOrgViewTypeServiceImplTest {

    /**
     * The upgrade is expected to log this only when no scheme has a view type.
     */
    private static final String NOTHING = "初始化方案职能类型数据为空，不需要升级处理。";

    @BeforeEach
    void setUp() {
        DB.reset();
        RequestContext.reset();
    }

    @Test
    void copiesViewTypesOnce() {
        // Scheme 2 has no view type and is skipped, giving 1:501 and 3:502. A second run leaves
        // the same two rows and adds no duplicates.
        insertSchemes(new Object[]{1L, 501L}, new Object[]{2L, null}, new Object[]{3L, 502L});
        UpgradeResult first = upgrade();
        assertTrue(first.isSuccess());
        assertFalse(first.getLog().contains(NOTHING));
        assertEquals(List.of("1:501", "3:502"), rows());

        UpgradeResult second = upgrade();
        assertTrue(second.isSuccess());
        assertEquals(List.of("1:501", "3:502"), rows());
    }

    @Test
    void noViewTypesMeansNothingToUpgrade() {
        insertSchemes(new Object[]{1L, null});
        UpgradeResult result = upgrade();
        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains(NOTHING));
        assertTrue(rows().isEmpty());
    }

    @Test
    void failedInsertIsReportedWithTraceId() {
        insertSchemes(new Object[]{1L, 501L});
        // The pre-inserted row takes id n+1, where n is the id just drawn. The upgrade is expected
        // to fail, with the trace id in its error info.
        long nextId = DB.genLongIds("t_imic_scheme_orgviewtype", 1)[0] + 1;
        DB.executeBatch(DBRoute.of("imsc"), "INSERT INTO T_IMIC_SCHEME_ORGVIEWTYPE (FPKID, FID, FBASEDATAID) VALUES (?, ?, ?)",
                List.<Object[]>of(new Object[]{nextId, 9L, 509L}));
        UpgradeResult result = upgrade();
        assertFalse(result.isSuccess());
        assertTrue(result.getErrorInfo().contains(RequestContext.get().getTraceId()));
        // Only the pre-existing 9:509 remains, so none of the rows the upgrade tried to copy are
        // kept.
        assertEquals(List.of("9:509"), rows());
    }

    private static UpgradeResult upgrade() {
        return new UpgradeImicOrgViewTypeServiceImpl().afterExecuteSqlWithResult("1.0", "1", "imsc", "imic.sql");
    }

    private static void insertSchemes(Object[]... rows) {
        DB.executeBatch(DBRoute.of("imsc"), "INSERT INTO T_IMIC_INITIALSCHEME (FID, FORGVIEWTYPEID) VALUES (?, ?)", List.of(rows));
    }

    private static List<String> rows() {
        // FID ordering gives the list a stable order for the equality checks.
        return DB.query(DBRoute.of("imsc"), "SELECT FID, FBASEDATAID FROM T_IMIC_SCHEME_ORGVIEWTYPE ORDER BY FID", null, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getLong(1) + ":" + rs.getLong(2));
            }
            return out;
        });
    }
}
