/*
 * The example: does the gateway's part for one bank login and no more. It starts the bank's SFTP
 * stand-in on 127.0.0.1 with the bank files named on the command line in its download folder, fills
 * the host stand-ins (bank parameters, bank version, one account), submits two payments through
 * ExamplePayImpl, downloads the bank's files into the temp download folder, hands each to the
 * folder of the handler that accepts it, runs the handlers, and prints what the host stand-ins then
 * hold and what is left on the server.
 */
package kd.ebg.aqap.proxy.example;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.framework.services.DetailInfoService;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.model.repository.BalanceInfoRepository;
import kd.ebg.aqap.common.model.repository.BankFileRepository;
import kd.ebg.aqap.common.model.repository.PaymentInfoRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.AbstractOverseaHandler;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.ParameterImpl;
import kd.ebg.egf.common.framework.service.acnt.BankAcntService;
import kd.ebg.egf.common.model.bank.BankAcnt;

import sftpserver.BankSftpServer;

/**
 * Every ID below is used twice: once when the run stores parameters, the bank version, the account
 * and the payments, and again in each context from newContext. Change them only together.
 */
public class OverseaExample {

    /**
     * The account is saved under this custom ID, and OverseaDBHelper.saveDetails looks accounts up
     * by the context's custom ID. If the two differed, every detail would be dropped.
     */
    private static final String CUSTOM_ID = "EXAMPLE_CUSTOMER";

    /**
     * The bank parameters are saved under this login ID, and the same ID goes into every context
     * built by newContext.
     */
    private static final String BANK_LOGIN_ID = "EXAMPLE_LOGIN";

    private static final String BANK_VERSION_ID = "EXAMPLE_BANK";

    /**
     * This is the debit account of both payments and the only saved account. For its details to be
     * kept, a statement's :25: value has to equal this number; saveDetails logs and drops details
     * of any other account.
     */
    private static final String ACC_NO = "DE89370400440532013000";

    public static void main(String[] args) throws Exception {
        // Bank files are copied into the download folder by file name. Two arguments with the same
        // file name make Files.copy throw FileAlreadyExistsException before the server starts.
        Path sftpRoot = Files.createTempDirectory("bank-sftp");
        Files.createDirectories(sftpRoot.resolve("upload"));
        Path download = Files.createDirectories(sftpRoot.resolve("download"));
        for (String arg : args) {
            Files.copy(Paths.get(arg), download.resolve(Paths.get(arg).getFileName()));
        }
        // The user name and password here must equal ftp_user_name and ftp_password below. The
        // server is closed only after the listing of leftover files.
        try (BankSftpServer server = new BankSftpServer(sftpRoot, "bank", "secret", null)) {
            Map<String, String> bankParameters = new HashMap<>();
            bankParameters.put("ip", "127.0.0.1");
            // The port is known only once the server has started, so the parameters are filled
            // inside the try block.
            bankParameters.put("exchangePort", String.valueOf(server.getPort()));
            bankParameters.put("ftp_user_name", "bank");
            bankParameters.put("ftp_password", "secret");
            bankParameters.put("ftp_upload_path", "/upload");
            bankParameters.put("ftp_download_path", "/download");
            ParameterImpl.save(BANK_LOGIN_ID, bankParameters);
            BankBundleManager.getInstance().register(new BankVersion(BANK_VERSION_ID, true));
            BankAcnt bankAcnt = new BankAcnt(ACC_NO, CUSTOM_ID);
            BankAcntService.getInstance().save(bankAcnt);

            // The context has to be set before doBiz, because the pay plug-in reads bank
            // parameters such as is_need_pgp through it. is_need_pgp is not among the saved
            // parameters.
            EBContext.setContext(newContext(bankAcnt));
            EBContext.initParameter();
            // Both payments go into one file named after the first one, e.g. "PAY_" + "PAY0001" +
            // ".csv" gives PAY_PAY0001.csv. The first line is
            // "PAY0001,DE89370400440532013000,GB29NWBK60161331926819,Supplier PAY0001,250.00,EUR".
            List<PaymentInfo> payments = Arrays.asList(payment("PAY0001", "250.00"), payment("PAY0002", "120.50"));
            new ExamplePayImpl().doBiz(new BankPayRequest(payments));
            // The payments are stored before the handlers run. An ACK's OrgnlEndToEndId or a :61:
            // customer reference can only find them once they are stored, so it must read PAY0001
            // or PAY0002.
            payments.forEach(SpringContextUtil.getBean(PaymentInfoRepository.class)::save);

            String tempPath = OverseaFileStorageUtil.getDownloadFileTempPath(BANK_VERSION_ID);
            OverseaSFTPUtils.getInstance().downloadAllFiles(tempPath, "");
            // Handlers and folders are paired by index, so both lists must keep the same order.
            // With no MT942 handler here, a file whose name holds only "MT942" is never cut and
            // stays in the temp folder.
            List<AbstractOverseaHandler> handlers = Arrays.asList(new ExampleAckHandler(), new ExampleMT940Handler());
            List<String> folders = Arrays.asList(OverseaFileStorageUtil.getXmlAckFilePath(BANK_VERSION_ID),
                    OverseaFileStorageUtil.getMT940FilePath(BANK_VERSION_ID));
            for (File file : new File(tempPath).listFiles()) {
                for (int i = 0; i < handlers.size(); i++) {
                    if (handlers.get(i).isNeedToProcessFile(file.getName())) {
                        OverseaFileStorageUtil.cutFile(file, folders.get(i));
                    }
                }
            }
            // Each handler gets its own fresh context through initContext before run.
            for (AbstractOverseaHandler handler : handlers) {
                handler.initContext(newContext(bankAcnt));
                handler.run();
            }

            System.out.println("== bank files");
            SpringContextUtil.getBean(BankFileRepository.class).findAll().forEach(f ->
                    System.out.println(f.getFileType() + " " + f.getFileName()));
            System.out.println("== details");
            DetailInfoService.getInstance().findAll().forEach(d -> System.out.println(d.getAccNo() + " "
                    + d.getTransDate() + " debit " + d.getDebitAmount() + " credit " + d.getCreditAmount()));
            System.out.println("== balances");
            SpringContextUtil.getBean(BalanceInfoRepository.class).findAll().forEach(b -> System.out.println(
                    b.getAccNo() + " " + b.getCurrency() + " " + b.getCurrentBalance() + " " + b.getBalanceDateTime()));
            System.out.println("== payments");
            SpringContextUtil.getBean(PaymentInfoRepository.class).findAll().forEach(p -> System.out.println(
                    p.getBankDetailSeqID() + " " + p.getState() + " " + p.getStateMessage()));
            System.out.println("== left on the server");
            // Files.walk is closed by try-with-resources. Paths print relative to the SFTP root
            // with a leading slash, so sftpRoot/upload/X prints as /upload/X.
            try (Stream<Path> left = Files.walk(sftpRoot)) {
                left.filter(Files::isRegularFile).forEach(p -> System.out.println("/" + sftpRoot.relativize(p)));
            }
        }
    }

    /**
     * Each call builds a new context with its own empty running-parameter map, so the pay step and
     * each handler start with no running parameters from one another.
     */
    private static EBContext newContext(BankAcnt bankAcnt) {
        return EBContext.builder().customID(CUSTOM_ID).bankLoginID(BANK_LOGIN_ID).bankVersionID(BANK_VERSION_ID)
                .runningParams(new HashMap<>()).bankAcnt(bankAcnt).build();
    }

    /**
     * The amount is built from a string so its scale is kept. "120.50" stays 120.50 and packs
     * through toPlainString as 120.50, not 120.5.
     */
    private static PaymentInfo payment(String bankDetailSeqID, String amount) {
        PaymentInfo payment = new PaymentInfo();
        payment.setBankDetailSeqID(bankDetailSeqID);
        payment.setAccNo(ACC_NO);
        payment.setIncomeAccNo("GB29NWBK60161331926819");
        payment.setIncomeAccName("Supplier " + bankDetailSeqID);
        payment.setAmount(new BigDecimal(amount));
        payment.setCurrency("EUR");
        return payment;
    }
}
