-- Sample database for tries: the schema, a paying bank, a supplier with two bank rows, an employee
-- and payments. The paying bank's files go to run/hsbc; its SFTP server is the stand-in on this machine.
RUNSCRIPT FROM 'src/main/resources/schema.sql';

INSERT INTO BANK VALUES ('HSBC', 'HSBC Bank', '000123456001',
	'{"bank_specific_folder":"run/hsbc","bank_specific_xml_template_file_name":"HSBC_pain001_template.xml","uploader_scheduler_id":"SFTP_HSBC","sftp_host":"localhost","sftp_port":"2222","sftp_user":"bank","sftp_password":"bank-secret","sftp_remote_folder":"/"}');
INSERT INTO BANK VALUES ('SBIN', 'State Bank', NULL, NULL);
INSERT INTO BANK VALUES ('ICIC', 'ICICI Bank', NULL, NULL);

INSERT INTO SUPPLIER VALUES ('S001', 'Acme Traders', '12 Main Street', 'Pune Camp', NULL, 'Pune', 'MH', 'accounts@acme.example');
INSERT INTO SUPPLIER_BANK VALUES ('S001', 'SBIN', '111100002222', 'SBIN0000001', 'Y', 'Y', DATE '2025-03-31');
INSERT INTO SUPPLIER_BANK VALUES ('S001', 'ICIC', '333300004444', 'ICIC0000002', 'Y', 'Y', DATE '2027-03-31');

INSERT INTO EMPLOYEE VALUES ('E001', 'Asha', NULL, 'Rao', '4 Lake Road', NULL, NULL, 'KA', NULL, '555500006666', 'SBIN', 'SBIN0000003');

INSERT INTO MISC_PAYMENT VALUES ('P0001', DATE '2026-11-30', 1500.50, 'S', 'S001', 'B', 'HSBC', 'Y', TIMESTAMP '2026-12-01 10:00:00', NULL);
INSERT INTO MISC_PAYMENT VALUES ('P0002', DATE '2026-11-30', 2400, 'E', 'E001', 'B', 'HSBC', 'Y', TIMESTAMP '2026-12-01 11:00:00', NULL);
INSERT INTO MISC_PAYMENT VALUES ('P0003', DATE '2026-11-30', 0, 'S', 'S001', 'B', 'HSBC', 'N', NULL, NULL);
INSERT INTO MISC_PAYMENT VALUES ('P0004', DATE '2026-11-01', 900, 'S', 'S001', 'B', 'HSBC', 'Y', TIMESTAMP '2026-11-01 09:00:00', 'HSBC_pain001_20261101090000.xml');
INSERT INTO MISC_PAYMENT VALUES ('P0005', DATE '2026-11-30', 700, 'S', 'S001', 'C', 'HSBC', 'N', NULL, NULL);
INSERT INTO MISC_PAYMENT VALUES ('P0006', DATE '2026-11-30', 300, 'O', 'C001', 'B', 'HSBC', 'N', NULL, NULL);

INSERT INTO MISC_PAYDET VALUES ('P0001', 'INV-7781', DATE '2026-11-20');
INSERT INTO MISC_PAYDET VALUES ('P0002', 'EXP-0042', DATE '2026-11-25');

INSERT INTO SCHEDULE_LOG VALUES ('SFTP_HSBC', TIMESTAMP '2026-01-01 00:00:00');
