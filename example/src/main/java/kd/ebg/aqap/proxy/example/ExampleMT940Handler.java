/*
 * Example bank plug-in's statement handler: reads MT940 files through SwiftStatementReader.
 */
package kd.ebg.aqap.proxy.example;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT940Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;

/**
 * MT940 statements of the example bank, named like MT940_1.txt.
 */
public class ExampleMT940Handler extends AbstractMT940Handler {

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        return fileName.toUpperCase(Locale.ENGLISH).contains("MT940");
    }

    /**
     * A file that cannot be read throws, so the run stops before backing it up.
     */
    @Override
    protected void processFile(File file, List<OverseaDetail> detailInfoList, List<PaymentInfo> payInfoList,
                               List<OverseaBalance> balanceInfoList) {
        try {
            SwiftStatementReader.read(readFileContentAsString(file), file.getName(), detailInfoList, payInfoList,
                    balanceInfoList);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read MT940 file " + file.getName(), e);
        }
    }
}
