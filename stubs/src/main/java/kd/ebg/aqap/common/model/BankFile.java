/*
 * Stand-in for the gateway platform (host): a bank file row.
 */
package kd.ebg.aqap.common.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class BankFile {
    private String fileName;
    private String fileType;
    private LocalDate transDate;
    private String fileContent;
    private String customID;
    private String bankVersionId;
    private String accNo;
    private LocalDateTime createTime;
}
