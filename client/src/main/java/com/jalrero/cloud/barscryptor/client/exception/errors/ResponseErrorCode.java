/*
 * Catalogue of response codes, each pairing a DSD-nnn identifier with a user-facing Ukrainian
 * message and a severity. Messages containing %s are templates; the enum itself never fills them,
 * so callers must format them before display. DSD_000 is the only entry with INFO severity and no
 * message; every other entry is ERROR.
 */
package com.jalrero.cloud.barscryptor.client.exception.errors;

public enum ResponseErrorCode {
    /**
     * A ValidationException built from this code alone gets a null message, since its constructors
     * copy this null.
     */
    DSD_000("DSD-000", null, ResponseCodeSeverity.INFO),
    DSD_001("DSD-001", "Не вдалося отримати відповідь від диспетчера", ResponseCodeSeverity.ERROR),
    DSD_002("DSD-002","Надіслані дані вже опрацьовуються", ResponseCodeSeverity.ERROR),
    /**
     * Template with one %s placeholder for the identifier's name; for example,
     * String.format(DSD_003.getErrorMessage(), "dataId") produces the full text.
     */
    DSD_003("DSD-003", "Ідентифікатор '%s' відсутній або пустий", ResponseCodeSeverity.ERROR),
    DSD_004("DSD-004", "Не вірна довжина унікального ідентифікатору", ResponseCodeSeverity.ERROR),
    DSD_005("DSD-005", "Дані для підпису отримані не в коректному форматі", ResponseCodeSeverity.ERROR),
    DSD_006("DSD-006", "Дані для підпису більше допустимого розміру", ResponseCodeSeverity.ERROR),
    DSD_007("DSD-007", "Кількість переданих даних більше допустимого", ResponseCodeSeverity.ERROR),
    DSD_008("DSD-008", "Загальний розмір даних для підпису більше допустимого", ResponseCodeSeverity.ERROR),
    DSD_009("DSD-009", "Список даних на підпис відсутній чи пустий", ResponseCodeSeverity.ERROR),
    DSD_010("DSD-010", "Ідентифікатор користувача відсутній або пустий", ResponseCodeSeverity.ERROR),
    DSD_011("DSD-011", "Не вдалося обробити дані від клієнта", ResponseCodeSeverity.ERROR),
    DSD_012("DSD-012", "Довжина унікального ідентифікатору користувача занадто довга", ResponseCodeSeverity.ERROR),
    DSD_013("DSD-013", "Операція відхилена користувачем", ResponseCodeSeverity.ERROR),

    DSD_014("DSD-014", "Користувач відхилив вибір сертифікату", ResponseCodeSeverity.ERROR),
    DSD_015("DSD-015", "При обробці даних сталась помилка", ResponseCodeSeverity.ERROR),
    DSD_016("DSD-016", "Дані на підписання відсутні або пусті", ResponseCodeSeverity.ERROR),
    /**
     * Like DSD_003 and DSD_025, this contains one %s placeholder that is returned unformatted.
     */
    DSD_017("DSD-017", "Не знайдено запису з ідентифікатором '%s'", ResponseCodeSeverity.ERROR),
    DSD_018("DSD-018", "Очікується відповідь від користувача, зачекайте", ResponseCodeSeverity.ERROR),
    DSD_019("DSD-019", "Не вказано ознаку вкладеності файлу", ResponseCodeSeverity.ERROR),
    DSD_020("DSD-020", "Не вказано тип підпису", ResponseCodeSeverity.ERROR),
    DSD_021("DSD-021", "Не вірний тип підпису", ResponseCodeSeverity.ERROR),
    DSD_022("DSD-022", "Відсутня ознака необхідності TimeStamp'у підпису", ResponseCodeSeverity.ERROR),
    DSD_023("DSD-023", "Відсутня ознака необхідності TimeStamp'у контенту", ResponseCodeSeverity.ERROR),
    DSD_024("DSD-024", "Сервер штемпелювання часу не доступний", ResponseCodeSeverity.ERROR),
    DSD_025("DSD-025", "Клієнта ЕЦП '%s' не ідентифіковано", ResponseCodeSeverity.ERROR),
    DSD_026("DSD-026", "Надіслані дані ще опрацьовуються", ResponseCodeSeverity.ERROR),
    DSD_027("DSD-027", "Вказаний тип підпису не може мати відміток часу", ResponseCodeSeverity.ERROR),
    DSD_028("DSD-028", "Підпис за допомогою бібліотеки НБУ може бути тільки attached", ResponseCodeSeverity.ERROR),
    DSD_029("DSD-029", "Користувач вже підписує дані", ResponseCodeSeverity.ERROR),
    // message is supplied entirely by the caller
    DSD_999("DSD-999", "%s", ResponseCodeSeverity.ERROR);

    /**
     * The hyphenated id is stored rather than derived from name(); for example, DSD_017 holds
     * "DSD-017", so renaming a constant leaves its id unchanged.
     */
    private final String errorId;
    /**
     * It can be null (DSD_000) or contain %s placeholders, and code that shows it must allow for
     * both.
     */
    private final String errorMessage;
    private final ResponseCodeSeverity severity;

    ResponseErrorCode(String errorId, String errorMessage, ResponseCodeSeverity severity) {
        this.errorId = errorId;
        this.errorMessage = errorMessage;
        this.severity = severity;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * All entries except DSD_000 report ERROR here.
     */
    public ResponseCodeSeverity getSeverity() {
        return severity;
    }
}
