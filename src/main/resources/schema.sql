-- The bank's tables, as DBServer reads and fills them
CREATE TABLE BankAcct( ba_id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, ba_holder VARCHAR(40), ba_value DOUBLE,
	ba_type VARCHAR(3) CHECK( ba_type IN ('ch','sav','cc','cd') ), ba_dtopen DATE, ba_special_info VARCHAR(100), ba_howadded VARCHAR(20) );
CREATE TABLE depositor( dp_id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, dp_ba_id INT REFERENCES BankAcct(ba_id),
	dp_addr VARCHAR(60), dp_postal_code VARCHAR(10) );
CREATE TABLE phones( ph_id INT GENERATED ALWAYS AS IDENTITY PRIMARY KEY, ph_depo_key INT REFERENCES depositor(dp_id),
	ph_type VARCHAR(3), ph_full_phone VARCHAR(20) );
CREATE TABLE vendor( vend_id VARCHAR(10) PRIMARY KEY, vend_name VARCHAR(60) );
CREATE TABLE xaction( vend_id VARCHAR(10) REFERENCES vendor(vend_id), amt_effect DOUBLE );
