// A minimal confirm dialog: confirmModal(message, onConfirm) shows the message over the page with
// Cancel and OK buttons. OK closes it and runs onConfirm; Cancel only closes it.
function confirmModal(message, onConfirm) {
    var overlay = $("<div class='modal-overlay'><div class='modal'><p class='modal-message'></p>" +
        "<div class='modal-buttons'><button type='button' class='modal-cancel'>Cancel</button>" +
        "<button type='button' class='modal-ok'>OK</button></div></div></div>");
    overlay.find(".modal-message").text(message);
    overlay.find(".modal-cancel").on("click", function () {
        overlay.remove();
    });
    overlay.find(".modal-ok").on("click", function () {
        overlay.remove();
        onConfirm();
    });
    overlay.appendTo("body").find(".modal-ok").focus();
}
