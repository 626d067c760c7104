/*
 * Shared base for overseas bank file jobs. preTask builds a fresh per-run EBContext from the
 * handler's context and afterTask destroys it. In between, subclasses use the helpers here: PGP
 * detection, binary-to-armor conversion, optional decryption with the custom private key, XML or
 * SWIFT text reading, saving raw content to the bank-file repository, and deleting handled files
 * from the SFTP server. The bank parameters read here (is_need_pgp, the key cipher,
 * sftp_is_use_sshd) are fetched after preTask has set the context and initialised its parameters,
 * so subclasses call preTask first and afterTask last.
 */
package kd.ebg.aqap.proxy.oversea;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.framework.handler.AbstractBizHandler;
import kd.ebg.aqap.common.model.BankFile;
import kd.ebg.aqap.common.model.repository.BankFileRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.utils.GetKeyStoreHelper;
import kd.ebg.aqap.proxy.oversea.utils.JDom11Utils;
import kd.ebg.aqap.proxy.oversea.utils.OverseaFileStorageUtil;
import kd.ebg.aqap.proxy.oversea.utils.OverseaSFTPUtils;
import kd.ebg.aqap.proxy.oversea.utils.PgpHelper;
import kd.ebg.aqap.proxy.oversea.utils.SSHDSftpUtil;
import kd.ebg.aqap.proxy.swift.model.SwiftTextBlock;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.frame.Sequence;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.log.MDCUtil;
import kd.ebg.egf.common.utils.file.FileCommonUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.util.io.Streams;
import org.jdom2.Document;
import org.jdom2.Element;

public abstract class AbstractOverseaHandler extends AbstractBizHandler {

    /**
     * Prepended to the file name when decrypted content is saved, so it can be told apart from the
     * raw row.
     */
    protected final String decryption_prefix = "decryption_";

    private EBGLogger logger = EBGLogger.getInstance().getLogger(AbstractOverseaHandler.class);

    /**
     * 创建EBContext上下文实例
     */
    protected void preTask() {
        // Every run gets new sequence numbers for its business and log IDs, while customer, bank
        // version and login come from the handler's own context.
        EBContext context = EBContext.builder()
                .createTime(System.currentTimeMillis())
                .customID(this.context.getCustomID())
                .requestSeqID("")
                .bizName("fileParse")
                .subBizName("fileParse")
                .bankVersionID(this.context.getBankVersionID())
                .bankLoginID(this.context.getBankLoginID())
                .bizSeqID(Sequence.gen18Sequence())
                .logBizSeqID(Sequence.gen18Sequence())
                .logRequestSeqID(String.valueOf(System.currentTimeMillis()))
                .loggerBankNo(Sequence.gen18Sequence())
                .loggerBatchNo(Sequence.gen18Sequence())
                .loggerDetailNo(Sequence.gen18Sequence())
                .build();
        EBContext.setContext(context);
        EBContext.initParameter();
        // Old MDC entries are cleared first, so log lines from this run carry only this context's
        // IDs.
        MDCUtil.clearBankMDC();
        MDCUtil.initMDC(context);
        BankVersion bankVersionInfo = BankBundleManager.getInstance().getBankVersionInfo(context.getBankVersionID());
        boolean needDeleteSftpFile = bankVersionInfo.isNeedDeleteSftpFile();
        Map<String, String> runningParams = context.getRunningParams();
        // Running params may be absent, so a new map is created and set back, letting
        // is_need_delete_file ("true" or "false") always be stored.
        if(CollectionUtils.isEmpty(runningParams)) runningParams = new HashMap<>();
        runningParams.put("is_need_delete_file",String.valueOf(needDeleteSftpFile));
        context.setRunningParams(runningParams);

    }

    protected void afterTask() {
        EBContext.destroy();
        // preTask reads this.context, so this instance cannot run again until a new context is
        // assigned.
        this.context = null;
    }

    /**
     * 按需解密文件
     */
    public File handleDecryFile(File file) throws Exception {
        File decodeFile;
        String needPgp = RequestContextUtils.getBankParameterValue("is_need_pgp");
        // Matched case-insensitively; for any other value the same File object is returned
        // untouched.
        if ("true".equalsIgnoreCase(needPgp)) {
            decodeFile = decryPgpFile(file);
        } else {
            decodeFile = file;
        }
        return decodeFile;
    }

    /**
     * 解密pgp文件
     * @param file 需要解密的文件
     */
    protected File decryPgpFile(File file) throws Exception {
        String privateKey = GetKeyStoreHelper.getPgpPrivateKey("custom_pgp_private_key");
        char[] password = RequestContextUtils.getBankParameterValue("custom_pgp_private_key_ciper").toCharArray();

        String newName = file.getName();
        // Case-sensitive extension swap applied to every occurrence: "A.PGP" becomes "A.TXT" and
        // "a.pgp" becomes "a.txt", while "a.gpg" keeps its name.
        if(newName.contains(".PGP")){
            newName = newName.replace(".PGP", ".TXT");
        }else if(newName.contains(".pgp")){
            newName = newName.replace(".pgp", ".txt");
        }

        EBContext context = EBContext.getContext();
        // The decrypted file is written into the original-file directory, not the scan directory.
        File decodeFile = FileCommonUtils.getFileByPath(OverseaFileStorageUtil
                .getOriginalFilePath(context.getBankVersionID()) + File.separator + newName);
        PgpHelper pgp = PgpHelper.getInstance();
        // Both streams are closed even when decryptStream throws; the exception propagates to the
        // caller.
        try (
                FileInputStream fileInputStream = new FileInputStream(file);
                FileOutputStream fileOutputStream = new FileOutputStream(decodeFile)
        ) {
            pgp.decryptStream(fileInputStream,
                    fileOutputStream,
                    IOUtils.toInputStream(privateKey, RequestContextUtils.getCharset()),
                    password);
        }

        logger.info("pgp解密成功,解密后文件:" + decodeFile.getAbsolutePath());
        return decodeFile;
    }

    /**
     * 从XMl文件中获取xml Rootelement
     *
     * @param file     需要读取的文件
     * @param encoding 文件编码
     * @return xml文件的rootelement
     * @throws Exception 异常
     */
    protected Element getRootFromFile(File file, String encoding) throws Exception {
        String fileContent = FileUtils.readFileToString(file, encoding);
        Document doc = JDom11Utils.str2Doc(fileContent, encoding);
        return doc.getRootElement();
    }

    /**
     * 读取打包的明细文件内容
     */
    protected List<SwiftTextBlock> readFileContentAsString(File file) throws Exception {

        StringBuilder sb = new StringBuilder();
        List<SwiftTextBlock> list = new ArrayList<>();

        // Always decoded as UTF-8, unlike saveFileContentToDB callers, which use the context
        // charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {

            String line;
            while ((line = br.readLine()) != null) {
                // Any line containing a brace is skipped, which covers the {1: to {4: block
                // headers.
                if (line.contains("{1:") || line.contains("{2:") || line.contains("{3:") || line.contains("{4:") || line.contains("{")) {
                    // 跳过这行
                } else if ("-".equals(line) || "-}".equals(line) || "}".equals(line)) {// 到结束标识，完成一个对明细解析的读取
                    // A terminator line closes one message: the buffered field lines are rewrapped
                    // as block 4 and parsed, and the buffer is reset; lines after the last
                    // terminator are never added.
                    String content = packToSwiftTextBlock(sb.toString().trim());
                    SwiftTextBlock swiftTextBlock = new SwiftTextBlock();
                    swiftTextBlock.setUnParserText(content);
                    swiftTextBlock.parserText();
                    list.add(swiftTextBlock);

                    sb = new StringBuilder();
                } else {
                    // The newline is kept so multi-line field values survive into the parsed
                    // block.
                    sb.append(line).append("\n");
                }
            }


        } catch (Exception e) {
            logger.error("读取文件" + file.getName() + "发生异常:" + e.getMessage(), e);
            throw e;
        }

        return list;
    }

    protected String packToSwiftTextBlock(String content) {
        // Example: ":20:REF" becomes "{4:\n:20:REF\n-}".
        return "{4:" + "\n" +
                content + "\n" +
                "-}";
    }

    protected void saveFileContentToDB(String fileContent, String fileName, String fileType) {
        BankFile bankFile = new BankFile();
        bankFile.setFileName(fileName);
        bankFile.setFileType(fileType);
        bankFile.setTransDate(LocalDate.now());
        bankFile.setFileContent(fileContent);
        bankFile.setCustomID(EBContext.getContext().getCustomID());
        bankFile.setBankVersionId(EBContext.getContext().getBankVersionID());
        bankFile.setCreateTime(LocalDateTime.now());
        BankFileRepository bankFileRepository = SpringContextUtil.getBean(BankFileRepository.class);
        // Save errors are only logged, so a failed insert never stops file processing.
        try {
            bankFileRepository.save(bankFile);
        } catch (Throwable e) {
            logger.error("save bank file error : ", e);
        }
    }

    /**
     * Reads the OpenPGP packet header: the first byte must have bit 7 set, bit 6 selects the new
     * format (tag = low six bits) or the old one (tag = bits 5 to 2). E.g. 0x85: bit 6 clear,
     * (0x85 & 0x3C) >> 2 = 1, so it is accepted. Armored text starts with '-', whose bit 7 is
     * clear, so it returns false. Files shorter than 3 bytes and read errors also return false.
     */
    public static boolean isBinaryPGP(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] header = new byte[10];
            int bytesRead = fis.read(header);

            if (bytesRead < 3) return false;

            // 检查是否是 PGP 消息包：bit 7 = 1
            if ((header[0] & 0x80) == 0) return false;

            // 判断 PGP 包头类型（新旧格式）
            int packetTag;
            if ((header[0] & 0x40) != 0) {
                // 新格式 (bit 7 和 bit 6 都是 1)
                packetTag = (header[0] & 0x3F);
            } else {
                // 旧格式 (bit 7 = 1, bit 6 = 0)
                packetTag = (header[0] & 0x3C) >> 2;
            }

            // 检查 packetTag 是否是已知的 PGP 类型（1-19）
            return packetTag >= 1 && packetTag <= 19;

        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Resources close in reverse order, so the armored stream closes first and writes the armor
     * trailer before the file stream closes; flush alone does not complete the armor.
     */
    public static void convertBinaryToArmor(File binaryInput, File asciiOutput) throws IOException {
        try (InputStream in = new FileInputStream(binaryInput);
             OutputStream out = new FileOutputStream(asciiOutput);
             ArmoredOutputStream aout = new ArmoredOutputStream(out)) {

            Streams.pipeAll(in, aout); // 将原始二进制流转为 ASCII Armored 格式
            aout.flush();
        }
    }

    public void deleteSFTPFile(List<String> fileNames) {
        // The SFTP implementation is chosen per bank parameter; any value other than "true" uses
        // OverseaSFTPUtils.
        String useSSHD = RequestContextUtils.getBankParameterValue("sftp_is_use_sshd");

        if ("true".equalsIgnoreCase(useSSHD)) {
            SSHDSftpUtil.getInstance().deleteFiles(fileNames);
        } else {
            OverseaSFTPUtils.getInstance().deleteSftpFiles(fileNames);
        }
    }
}
