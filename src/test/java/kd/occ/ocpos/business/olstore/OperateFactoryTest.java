/*
 * Checks that OperateFactory rejects an operation name for which it has no inventory strategy.
 */
package kd.occ.ocpos.business.olstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.occ.ocpos.business.StoreTest;

class OperateFactoryTest extends StoreTest {

    @Test
    void unknownOperationHasNoStrategy() {
        // The name addCart maps to no strategy, so getOperate throws KDBizException carrying the
        // factory's no-strategy message.
        KDBizException error = assertThrows(KDBizException.class, () -> OperateFactory.getOperate("addCart"));
        assertEquals("没有对应的库存策略", error.getMessage());
    }
}
