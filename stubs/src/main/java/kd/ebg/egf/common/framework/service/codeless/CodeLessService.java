/*
 * Stand-in for the gateway platform (host): the register of codeless definitions, in memory.
 */
package kd.ebg.egf.common.framework.service.codeless;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ebg.egf.common.model.codeless.CodeLess;

public class CodeLessService {

    private static final CodeLessService INSTANCE = new CodeLessService();

    private final List<CodeLess> codeLesses = new CopyOnWriteArrayList<>();

    public static CodeLessService getInstance() {
        return INSTANCE;
    }

    public void save(CodeLess codeLess) {
        codeLesses.add(codeLess);
    }

    public CodeLess getCodeLessByBankVersionIDAndInterfaceCodeAndApp(String bankVersionID, String interfaceCode,
                                                                     String bizCode, String app) {
        return codeLesses.stream()
                .filter(c -> c.getBankVersionID().equals(bankVersionID) && c.getInterfaceCode().equals(interfaceCode)
                        && c.getBizCode().equals(bizCode) && c.getApp().equals(app))
                .findFirst()
                .orElse(null);
    }
}
