/*
 * Example bank plug-in's intraday handler: reads MT942 files through SwiftStatementReader.
 */
package kd.ebg.aqap.proxy.example;

import java.io.File;
import java.util.List;
import java.util.Locale;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.proxy.oversea.AbstractMT942Handler;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;
import kd.ebg.aqap.proxy.oversea.entity.OverseaDetail;

/**
 * MT942 intraday statements of the example bank, named like MT942_1.txt.
 */
public class ExampleMT942Handler extends AbstractMT942Handler {

    @Override
    public boolean isNeedToProcessFile(String fileName) {
        return fileName.toUpperCase(Locale.ENGLISH).contains("MT942");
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
            throw new IllegalStateException("cannot read MT942 file " + file.getName(), e);
        }
    }
}
