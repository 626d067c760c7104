/*
 * Stand-in for the gateway platform (host): the bank-file store, in memory.
 */
package kd.ebg.aqap.common.model.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ebg.aqap.common.model.BankFile;

public class BankFileRepository {

    private final List<BankFile> bankFiles = new CopyOnWriteArrayList<>();

    public void save(BankFile bankFile) {
        bankFiles.add(bankFile);
    }

    public List<BankFile> findAll() {
        return new ArrayList<>(bankFiles);
    }
}
