-- Registers the example machines of stubs/example for the schedule EXAMPLE of user admin, type VSX.
-- Passwords are the base64 of the plain password (the host's password store is not rebuilt).
INSERT INTO VSCHT (I_SCHD_TASK, I_USER, C_SCHD_TASK_TYPE, I_VSM_IDX, I_CLU_NO) VALUES ('EXAMPLE', 'admin', 'VSX', 1, 1);
INSERT INTO VSCHT (I_SCHD_TASK, I_USER, C_SCHD_TASK_TYPE, I_VSM_IDX, I_CLU_NO) VALUES ('EXAMPLE', 'admin', 'VSX', 2, 1);
INSERT INTO VCLUA (I_VSM_IDX, I_CLU_NO, I_TASK_SEQ_FIRST, I_CLU_IP, I_CLU_USERID64, I_CLU_PASSWORD, I_CLU_PORT_NO)
   VALUES (1, 1, 0, '127.0.0.2', 'admin', 'c2VjcmV0MQ==', '80');
INSERT INTO VCLUA (I_VSM_IDX, I_CLU_NO, I_TASK_SEQ_FIRST, I_CLU_IP, I_CLU_USERID64, I_CLU_PASSWORD, I_CLU_PORT_NO)
   VALUES (2, 1, 0, '127.0.0.3', 'admin', 'c2VjcmV0Mg==', '80');
INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN) VALUES (1, '7512345');
INSERT INTO VMPDX (I_VSM_IDX, I_VSM_SN) VALUES (2, '7554321');
